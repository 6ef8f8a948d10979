/*
 * Shows, hides and fills the play view found by id in an activity, reading the current device's
 * locally kept track source and play status.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galsaza.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

/**
 * The play view of the content activity; other activities have none, and are left alone.
 */
public class ContentPageHelper {
    public static void showPlayView(Activity activity, boolean show) {
        View playView = activity.findViewById(R.id.play_view);
        if (playView != null) {
            playView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the current device's track source and play status into the play view.
     */
    public static void updatePlayView(Activity activity) {
        TextView playView = activity.findViewById(R.id.play_view);
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // Both a play view and a current device are needed; otherwise the text is left as it was.
        if (playView != null && deviceItem != null) {
            // Two spaces separate the fields; e.g. source abc and status PLAYING show as abc
            // PLAYING.
            playView.setText(deviceItem.devInfoExt.getDlnaTrackSource() + "  " + deviceItem.devInfoExt.getDlnaPlayStatus());
        }
    }
}

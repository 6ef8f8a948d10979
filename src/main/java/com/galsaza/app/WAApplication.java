/*
 * Holds the process-wide application object, the current device and a single PlayController, and
 * registers the app's TuneIn listener with the library when the process starts. Other classes
 * reach the current device through the static instance, which is set in onCreate and is null
 * before then.
 */
package com.galsaza.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.tuneIn.TuneInListenerImpl;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.PlayController;
import com.zentalia.tuneIn.core.TuneInManager;

public class WAApplication extends Application {
    public static WAApplication instance;

    /**
     * The device the app controls now; null until one is chosen.
     */
    public DeviceItem currentDevice;

    private PlayController playController = new PlayController();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TuneInManager.setTuneInListener(new TuneInListenerImpl());
    }

    /**
     * A spinner over the activity, dismissed after ms, then the callback if there is one.
     */
    public void showLoading(Activity activity, long ms, final Runnable callback) {
        // An indeterminate spinner with no title or message; this overload makes it
        // non-cancelable, so back does not close it early.
        final ProgressDialog dialog = ProgressDialog.show(activity, null, null, true);
        // The delay runs on the main looper whatever thread calls this, so dismiss and the
        // callback run on the UI thread; e.g. ms 1500 keeps the spinner up for about 1.5 seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (callback != null) {
                    callback.run();
                }
            }
        }, ms);
    }

    public PlayController getPlayController() {
        return playController;
    }
}

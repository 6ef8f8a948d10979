/*
 * Starts a source on the current device: records the source and a PLAYING status locally, then
 * sends the source's fields to the device as a query string.
 */
package com.galsaza.service;

import android.net.Uri;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.request.DeviceRequest;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class PlayQueueHelper {
    /**
     * Marks the current device as playing the source and sends the source to it.
     */
    public static void playSource(SourceItemBase item) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // Without a current device nothing is recorded or sent.
        if (deviceItem == null) {
            return;
        }
        deviceItem.devInfoExt.setDlnaTrackSource(item.Source);
        // PLAYING is set before any answer arrives, so the play view can show it even if the
        // request later fails.
        deviceItem.devInfoExt.setDlnaPlayStatusByLocal("PLAYING");
        // Uri.Builder encodes each value; e.g. Name Jazz FM becomes Name=Jazz%20FM and isLogin 1
        // becomes isLogin=1.
        String query = new Uri.Builder()
                .appendQueryParameter("Name", item.Name)
                .appendQueryParameter("Source", item.Source)
                .appendQueryParameter("SearchUrl", item.SearchUrl)
                .appendQueryParameter("isLogin", String.valueOf(item.isLogin))
                .appendQueryParameter("userID", item.userID)
                .appendQueryParameter("sourceVersion", item.sourceVersion)
                .build().getEncodedQuery();
        DeviceRequest.get(deviceItem, "/playSource?" + query, null);
    }
}

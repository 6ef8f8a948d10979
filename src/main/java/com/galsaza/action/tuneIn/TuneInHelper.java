/*
 * Carries out TuneIn account actions for the app's current device. Sign-in opens a browser page,
 * logout clears the locally stored token and then asks the device to clear its own, and tokens
 * read from a device are stored under the device's uuid through TuneInTokenUtils. A process-wide
 * flag records whether the TuneIn FM entry is shown, and play position reports go to the current
 * device over HTTP.
 */
package com.galsaza.action.tuneIn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.R;
import com.galsaza.action.tuneIn.bean.DeviceTokenInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.request.DeviceRequest;
import com.galsaza.utils.request.RequestCallback;
import com.zentalia.tuneIn.bean.callback.RefreshTokenCallBack;
import com.zentalia.tuneIn.utils.TuneInTokenUtils;

/**
 * The app's TuneIn account and playback actions on the current device.
 */
public class TuneInHelper {
    /**
     * Static, so one value is shared by the whole process and it starts as false each time the
     * process starts.
     */
    private static boolean showTuneInFM;

    /**
     * Asks the current device to drop its token and removes the one stored for it.
     */
    public static void logout(FragmentActivity activity, boolean fromTuneIn, RequestCallback callback) {
        // A current device must already be chosen before this is called.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // The local token is removed before the request goes out, so it is gone even if the device
        // never answers.
        TuneInTokenUtils.removeToken(activity, deviceItem.devStatus.uuid);
        DeviceRequest.get(deviceItem, "/tunein/logout", callback);
    }

    /**
     * Opens the TuneIn sign-in page for the device with that uuid.
     */
    public static void login(FragmentActivity activity, boolean fromTuneIn, String uuid) {
        // The uuid is percent-encoded before it is appended to the URL from resources, so
        // characters such as & or spaces cannot break the query.
        Uri page = Uri.parse(activity.getString(R.string.tunein_login_url) + Uri.encode(uuid));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
    }

    public static void saveDeviceToken(Context context, DeviceItem deviceItem, DeviceTokenInfo deviceTokenInfo) {
        // Only access_token is kept, wrapped in the library's RefreshTokenCallBack so
        // TuneInTokenUtils can store it as JSON under the uuid.
        TuneInTokenUtils.saveToken(context, deviceItem.devStatus.uuid,
                new RefreshTokenCallBack(new RefreshTokenCallBack.Auth(deviceTokenInfo.access_token)));
    }

    public static void setShowTuneInFM(boolean isShowTuneInFM) {
        showTuneInFM = isShowTuneInFM;
    }

    public static boolean isShowTuneInFM() {
        return showTuneInFM;
    }

    public static void updatePlayPosition(String url, int currentPosition, RequestCallback callback) {
        // The url is encoded but the position is not; e.g. url a b and position 42 give
        // /tunein/position?url=a%20b&position=42.
        DeviceRequest.get(WAApplication.instance.currentDevice,
                "/tunein/position?url=" + Uri.encode(url) + "&position=" + currentPosition, callback);
    }
}

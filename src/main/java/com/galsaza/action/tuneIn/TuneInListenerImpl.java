/*
 * Carries out the callbacks that the TuneIn module makes into the host app. It queues TuneIn
 * streams on the current device, works the play/pause state, and fetches and stores the device's
 * TuneIn token. It also shows login, logout and account dialogs, and closes or redirects the
 * content screen. Two per-instance flags let a caller hide exactly the next logout or
 * account-changed tip: a hideNext call or a confirmed logout clears a flag, and the next matching
 * tip call then shows nothing and sets the flag again.
 */
package com.galsaza.action.tuneIn;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.tuneIn.bean.callback.RefreshTokenCallBack;
import com.zentalia.tuneIn.core.listener.TokenCallback;
import com.zentalia.tuneIn.core.listener.TuneInListener;
import com.zentalia.tuneIn.utils.TuneInTokenUtils;
import com.skin.SkinResourcesUtils;
import com.galsaza.action.log.printer.LogHelper;
import com.galsaza.action.prime.PrimeDialogHelper;
import com.galsaza.action.tuneIn.bean.DeviceTokenInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.PlayQueueHelper;
import com.galsaza.utils.request.RequestCallback;
import com.galsaza.utils.request.RequestResult;
import com.galsaza.view.iotaccountcontrol.util.JsonUtils;
import com.galsaza.view.pagesmsccontent.ContentPageHelper;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class TuneInListenerImpl implements TuneInListener {
    private final String tag = "TunInListenerImpl";
    /**
     * When false, the next showAccountLogoutTip is skipped; that call restores it to true.
     */
    private boolean shouldShowLogout = true;
    /**
     * When false, the next showAccountChangedTip is skipped; that call restores it to true.
     */
    private boolean shouldShowAccountChanged = true;

    @Override
    public void play(FragmentActivity activity, String playUrl, String name) {
        if (name == null) {
            // A missing name becomes a random hex suffix from 1 to 65535. For example,
            // Math.random() = 0.5 gives (int) 32768.5 = 32768, which is "TuneIn Radio8000".
            name = "TuneIn Radio" + Integer.toHexString((int) (Math.random() * 65535 + 1));
        }
        LogHelper.logInfo(tag, "准备播放 playUrl=" + playUrl + "  playname=" + name);
        SourceItemBase sourceItem = new SourceItemBase();
        sourceItem.Name = name;
        sourceItem.Source = "newTuneIn";
        sourceItem.SearchUrl = playUrl;
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null) {
            // The login flag is 1 only when a stored token for this device's uuid has a non-empty
            // access token. With no device, no token or an empty token, the flag stays 0.
            RefreshTokenCallBack callBack = TuneInTokenUtils.getToken(activity, deviceItem.devStatus.uuid);
            if (callBack == null || callBack.getAuth() == null || TextUtils.isEmpty(callBack.getAuth().getAccess_token())) {
                sourceItem.isLogin = 0;
            } else {
                sourceItem.isLogin = 1;
            }
        } else {
            sourceItem.isLogin = 0;
        }
        sourceItem.userID = "";
        sourceItem.sourceVersion = "1.0";
        // The source is queued first, then a loading indicator with a 5000 ms limit is shown, and
        // then the play view is opened and refreshed.
        PlayQueueHelper.playSource(sourceItem);
        WAApplication.instance.showLoading(activity, 5000L, null);
        ContentPageHelper.showPlayView(activity, true);
        ContentPageHelper.updatePlayView(activity);
    }

    @Override
    public void showLogoutDialog(FragmentActivity activity, int popOnBackState) {
        PrimeDialogHelper.showDialog(activity, SkinResourcesUtils.getString("tunein_logout"),
                SkinResourcesUtils.getString("tunein_are_you_sure_want_to_quit"),
                SkinResourcesUtils.getString("tunein_explicit_cancle"),
                SkinResourcesUtils.getString("tunein_logout"), new PrimeDialogHelper.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                // Stops the "account has logout" tip for this logout, since the user asked for it.
                shouldShowLogout = false;
                TuneInHelper.logout(activity, true, null);
            }

            @Override
            public void onCancel() {

            }
        });

    }


    @Override
    public void login(FragmentActivity activity, int popOnBackState) {
        // A current device is assumed here; if it is null, this line throws a
        // NullPointerException.
        TuneInHelper.login(activity, true, WAApplication.instance.currentDevice.devStatus.uuid);
    }

    @Override
    public void exit(FragmentActivity activity) {
        // Inside the content pager, leaving is a back navigation in that activity; any other host
        // activity is simply finished.
        if (activity instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) activity).goBack(true);
        } else {
            activity.finish();
        }
    }

    @Override
    public void getTokenFromDevice(final FragmentActivity activity, final TokenCallback callback) {
        // The device is read once, so the token is saved for the device that was current when the
        // request started.
        final DeviceItem deviceItem = WAApplication.instance.currentDevice;
        TuneInDeviceRequest.getTokenFromDevice(deviceItem, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // A null result counts as a failure, just like an exception from the request.
                if (obj != null) {
                    RequestResult tokenResult = (RequestResult) obj;
                    LogHelper.logDebug("LOGIN_TAG", "getTokenFromDevice=" + tokenResult.body);
                    LogHelper.logDebug("LOGIN_TAG", "getTokenFromDevice code=" + tokenResult.code);
                    DeviceTokenInfo deviceTokenInfo = JsonUtils.fromJson(tokenResult.body, DeviceTokenInfo.class);
                    // The token is saved before the callback runs, so onSuccess can rely on the
                    // stored token.
                    TuneInHelper.saveDeviceToken(activity, deviceItem, deviceTokenInfo);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    LogHelper.logDebug("LOGIN_TAG", "getTokenFromDevice获取token失败");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.logDebug("LOGIN_TAG", "getTokenFromDevice获取token失败 e=" + e);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });


    }

    @Override
    public void showWindow(FragmentActivity activity, int showWindowType) {
        // The window type travels in arg1 and the activity in obj. If no handler is registered,
        // the request is dropped.
        if (MusicContentPagersActivity.mainHandler != null) {
            Message m = new Message();
            m.arg1 = showWindowType;
            m.obj = activity;
            MusicContentPagersActivity.mainHandler.sendMessage(m);
        }
    }

    @Override
    public void setShowTuneInFM(boolean isShowTuneInFM) {
        TuneInHelper.setShowTuneInFM(isShowTuneInFM);

    }

    @Override
    public void showAccountChangedTip(final FragmentActivity activity) {
        // Shows the tip, or if a hide was requested, uses up that request and re-arms the flag.
        if (shouldShowAccountChanged) {
            PrimeDialogHelper.showDialog(activity, null,
                    SkinResourcesUtils.getString("newtunein_TuneIn_account_has_been_changed"),
                    null, SkinResourcesUtils.getString("tunein_ok"), null);
        } else {
            shouldShowAccountChanged = true;
        }
    }

    @Override
    public void showAccountLogoutTip(final FragmentActivity activity) {
        Log.d("TuneINlogout", "isShowLogoutAccount=" + shouldShowLogout);
        if (shouldShowLogout) {
            PrimeDialogHelper.showDialog(activity, null,
                    SkinResourcesUtils.getString("newtuneIn_TuneIn_account_has_logout"),
                    null, SkinResourcesUtils.getString("tunein_ok"), null);
        } else {
            shouldShowLogout = true;
        }

    }

    @Override
    public void togglePlayPause() {
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice == null) {
            return;
        }
        DeviceInfoExt devInfoExt = currentDevice.devInfoExt;
        if (devInfoExt == null) {
            return;
        }
        // Restarts the device's pause/play delay timer before the command is sent.
        currentDevice.devInfoExt.mPausePlayDelayedTimer.updateStartTime();

        String current_play_status = devInfoExt.getDlnaPlayStatus();
        String mTrackSourceStr = devInfoExt.getDlnaTrackSource();
        // The status is set locally right away, so the UI reflects the toggle before the device
        // reports it. STOPPED becomes PLAYING, and PLAYING becomes PAUSED_PLAYBACK. Any other
        // status is written back unchanged.
        if (current_play_status.equals("STOPPED")) {
            WAApplication.instance.getPlayController().play();
            current_play_status = "PLAYING";
        } else if (current_play_status.equals("PLAYING")) {
            WAApplication.instance.getPlayController().pause();
            current_play_status = "PAUSED_PLAYBACK";
        } else if (current_play_status.equals("PAUSED_PLAYBACK")) {
            WAApplication.instance.getPlayController().play();
            // For a Prime track, a resume sends play but leaves the local status as
            // PAUSED_PLAYBACK.
            if (!mTrackSourceStr.equals("Prime"))
                current_play_status = "PLAYING";
        }
        devInfoExt.setDlnaPlayStatusByLocal(current_play_status);
    }

    @Override
    public void updatePlayPosition(String url, int currentPosition) {
        TuneInHelper.updatePlayPosition(url, currentPosition, null);

    }

    @Override
    public void hideNextAccountChangedTip() {
        // Suppresses only the next account-changed tip; showAccountChangedTip resets the flag.
        shouldShowAccountChanged = false;
    }

    @Override
    public void hideNextLogoutTip() {
        // Suppresses only the next logout tip; showAccountLogoutTip resets the flag.
        shouldShowLogout = false;
    }


}

/*
 * The calls the TuneIn library makes into the host app: playback and play position, account
 * sign-in and logout, and the windows and tips it shows. The app registers its implementation
 * through TuneInManager, and the library reaches it from there.
 */
package com.zentalia.tuneIn.core.listener;

import androidx.fragment.app.FragmentActivity;

/**
 * What the TuneIn library asks of the app it runs in.
 */
public interface TuneInListener {
    void play(FragmentActivity activity, String playUrl, String name);

    void showLogoutDialog(FragmentActivity activity, int popOnBackState);

    void login(FragmentActivity activity, int popOnBackState);

    void exit(FragmentActivity activity);

    void getTokenFromDevice(FragmentActivity activity, TokenCallback callback);

    void showWindow(FragmentActivity activity, int showWindowType);

    void setShowTuneInFM(boolean isShowTuneInFM);

    void showAccountChangedTip(FragmentActivity activity);

    void showAccountLogoutTip(FragmentActivity activity);

    void togglePlayPause();

    void updatePlayPosition(String url, int currentPosition);

    void hideNextAccountChangedTip();

    void hideNextLogoutTip();
}

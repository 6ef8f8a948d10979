/*
 * Hosts the content pages and exposes a static main-thread Handler so other code can show or hide
 * the play view by posting a message. goBack walks the fragment back stack before closing the
 * activity.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.R;

/**
 * The launcher: a container for content pages above the play view.
 */
public class MusicContentPagersActivity extends FragmentActivity {
    /**
     * Set while this activity lives. A message shows the play view, or hides it when arg1 is 0.
     */
    public static Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_content_pagers);
        // The handler captures this activity, so its messages act on the instance that created it.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // e.g. arg1 1 makes the view VISIBLE and arg1 0 makes it GONE.
                ContentPageHelper.showPlayView(MusicContentPagersActivity.this, msg.arg1 != 0);
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Cleared here so senders see null once the activity is gone and must check before
        // posting.
        mainHandler = null;
        super.onDestroy();
    }

    /**
     * Pops the top page, or finishes when there is none.
     */
    public void goBack(boolean animate) {
        // This is the framework FragmentManager, not the support one of FragmentActivity, so only
        // pages added through it are popped.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}

/*
 * Drives the app's TuneIn listener end to end against a local speaker server on the loopback
 * address. Each listener call is followed by settle, so its device request and the main-thread
 * callback complete before the outcome is printed from the server's record, the stored token, the
 * dialogs, the started intents or the play view. The calls run in order on one device and one
 * activity, so each step sees the state the earlier ones left behind.
 */
package com.galsaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.galsaza.action.tuneIn.TrackMetaDataParser;
import com.galsaza.action.tuneIn.TuneInHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.standin.SpeakerStandIn;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.google.gson.Gson;
import com.zentalia.tuneIn.core.TuneInManager;
import com.zentalia.tuneIn.core.listener.TokenCallback;
import com.zentalia.tuneIn.core.listener.TuneInListener;
import com.zentalia.tuneIn.utils.TuneInTokenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric with the speaker stand-in as its current device, then calls the
 * listener that WAApplication handed the TuneIn library, as the library would. Run with
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Started at the top of run and stopped at its end; settle reads its received list.
     */
    private SpeakerStandIn speaker;

    /**
     * Waits up to 300 rounds of 10 ms, about 3 seconds, until the server has received the given
     * running total of requests, idling the paused main looper each round so posted callbacks run.
     */
    private void settle(int requests) throws InterruptedException {
        for (int i = 0; i < 300 && speaker.received.size() < requests; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs whatever is already posted, even when the loop ended at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders the token stored for speaker-1 back to JSON, which prints as null once it has been
     * removed.
     */
    private String storedToken() {
        return new Gson().toJson(TuneInTokenUtils.getToken(WAApplication.instance, "speaker-1"));
    }

    @Test
    public void run() throws Exception {
        speaker = new SpeakerStandIn().start();
        speaker.token = "token-from-sign-in";
        DeviceItem device = new DeviceItem();
        device.devStatus.uuid = "speaker-1";
        device.address = speaker.address();
        // Set before the activity starts, since the helpers read
        // WAApplication.instance.currentDevice on each call.
        WAApplication.instance.currentDevice = device;
        // setup runs the lifecycle through resume, so onCreate has set
        // MusicContentPagersActivity.mainHandler.
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        // Registered by WAApplication.onCreate, so this is the app's own implementation, whose
        // class name is printed.
        TuneInListener listener = TuneInManager.getTuneInListener();
        System.out.println("speaker at " + speaker.address() + ", listener " + listener.getClass().getName());

        listener.getTokenFromDevice(activity, new TokenCallback() {
            public void onSuccess() { System.out.println("token from device: saved " + storedToken()); }
            public void onFailure() { System.out.println("token from device: failed"); }
        });
        // Each settle count is one more than the last, so each step is expected to add exactly one
        // request.
        settle(1);
        listener.play(activity, "http://stream.example/jazz", "Jazz FM");
        settle(2);
        System.out.println("play: speaker got " + speaker.last("/playSource") + "; play view: "
                + ((TextView) activity.findViewById(R.id.play_view)).getText());
        listener.togglePlayPause();
        settle(3);
        System.out.println("toggle: status " + device.devInfoExt.getDlnaPlayStatus() + ", speaker got " + speaker.received);
        listener.updatePlayPosition("http://stream.example/jazz", 42);
        settle(4);
        System.out.println("play position: speaker got " + speaker.last("/tunein/position"));

        listener.showLogoutDialog(activity, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("logout dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // performClick on the positive button runs the confirm path, as a tap would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(5);
        System.out.println("logout confirmed: stored token " + storedToken() + ", speaker token " + speaker.token);
        listener.showAccountLogoutTip(activity);
        // Prints true only if some dialog was shown after the logout dialog.
        System.out.println("logout tip after a confirmed logout shown: " + (ShadowAlertDialog.getLatestDialog() != dialog));
        listener.showAccountChangedTip(activity);
        System.out.println("account changed tip: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());

        listener.login(activity, 0);
        // Robolectric records started intents instead of launching them; this takes the one
        // started by login.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("login: started " + intent.getAction() + " " + intent.getDataString());
        listener.showWindow(activity, 0);
        // Idling first lets any message posted to the main looper be handled before the view's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showWindow 0: play view shown " + activity.findViewById(R.id.play_view).isShown());
        listener.setShowTuneInFM(true);
        System.out.println("show TuneIn FM: " + TuneInHelper.isShowTuneInFM());
        // The sample also carries song-prefixed elements that DidlLiteParser's switch skips, so
        // the printed fields show what this parse reads beyond the generic four.
        System.out.println("track metadata: " + new Gson().toJson(TrackMetaDataParser.parseTrackMetaData(
                "<DIDL-Lite><item><dc:title>Morning</dc:title><upnp:artist>Jazz FM</upnp:artist>"
                        + "<song:id>s42</song:id><song:isLive>1</song:isLive></item></DIDL-Lite>")));
        listener.exit(activity);
        System.out.println("exit: activity finishing " + activity.isFinishing());
        // Stops the server started at the top of run.
        speaker.stop();
    }
}

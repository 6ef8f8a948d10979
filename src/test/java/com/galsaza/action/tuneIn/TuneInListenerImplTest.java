/*
 * Robolectric tests for the listener that TuneInManager hands out and for TrackMetaDataParser, run
 * against a SpeakerStandIn started anew for each test and stopped after it. setUp makes a
 * DeviceItem with uuid "speaker-1" and the speaker's address the application's current device,
 * then builds MusicContentPagersActivity and fetches the listener. Tests call listener methods and
 * check what reached the speaker: speaker.received holds request paths and speaker.last(path)
 * holds the parameters of the newest such request. They also check the dialogs shown, the
 * activity's views and the token stored under "speaker-1".
 */
package com.galsaza.action.tuneIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.R;
import com.galsaza.action.tuneIn.bean.DeviceTokenInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.standin.SpeakerStandIn;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zentalia.tuneIn.core.TuneInManager;
import com.zentalia.tuneIn.core.listener.TokenCallback;
import com.zentalia.tuneIn.core.listener.TuneInListener;
import com.zentalia.tuneIn.utils.TuneInTokenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TuneInListenerImplTest {
    /**
     * Copy-on-write, so waitFor can read it while a callback on another thread appends, without a
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SpeakerStandIn speaker;
    private DeviceItem device;
    private MusicContentPagersActivity activity;
    private TuneInListener listener;

    @Before
    public void setUp() throws Exception {
        speaker = new SpeakerStandIn().start();
        device = new DeviceItem();
        device.devStatus.uuid = "speaker-1";
        device.address = speaker.address();
        WAApplication.instance.currentDevice = device;
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        listener = TuneInManager.getTuneInListener();
    }

    @After
    public void tearDown() {
        speaker.stop();
    }

    /**
     * Up to 300 rounds of a 10 ms real sleep followed by idle(), which runs main-looper tasks
     * already due without moving the clock; after about 3 s the final assert fails the test.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private AlertDialog latestDialog() {
        // Null when no dialog was shown in this test, which
        // accountChangedTipIsSkippedOnceAfterHide relies on; the cast assumes the latest dialog is
        // an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String token() {
        // Reads the token stored under the device uuid set in setUp; only called where one is
        // saved, since getToken gives null after logout.
        return TuneInTokenUtils.getToken(activity, "speaker-1").getAuth().getAccess_token();
    }

    @Test
    public void parsesGenericFieldsThenTuneInTags() {
        String item = "<DIDL-Lite><item><dc:title>Morning</dc:title><upnp:artist>Radio One</upnp:artist>"
                + "<upnp:album>News</upnp:album><upnp:albumArtURI>http://art/1.png</upnp:albumArtURI>"
                + "<song:id>s42</song:id><song:image>http://art/2.png</song:image><song:canPlay></song:canPlay>"
                + "<dc:subtitle>Live</dc:subtitle></item></DIDL-Lite>";
        // The generic dc and upnp tags give title, artist and album. The non-empty song:image wins
        // over upnp:albumArtURI, song:id and dc:subtitle fill the TuneIn fields, and the empty
        // song:canPlay leaves canPlay null.
        AlbumInfo info = TrackMetaDataParser.parseTrackMetaData(item);
        assertEquals(Arrays.asList("Morning", "Radio One", "News", "http://art/2.png", "s42", "Live"),
                Arrays.asList(info.title, info.artist, info.album, info.albumArtURI, info.tuneIn_songid, info.subtitle));
        assertNull(info.canPlay);
        assertEquals("http://art/1.png", TrackMetaDataParser.parseTrackMetaData(item.replace("http://art/2.png", "")).albumArtURI);
    }

    @Test
    public void playSendsTheSourceWithLoginStateAndShowsThePlayView() throws InterruptedException {
        // No token is saved yet, so the request carries isLogin "0", and a null name gives a Name
        // beginning "TuneIn Radio".
        listener.play(activity, "http://station", null);
        waitFor(() -> speaker.received.contains("/playSource"));
        assertEquals("0", speaker.last("/playSource").get("isLogin"));
        assertTrue(speaker.last("/playSource").get("Name").startsWith("TuneIn Radio"));
        TextView playView = activity.findViewById(R.id.play_view);
        assertEquals(View.VISIBLE, playView.getVisibility());
        // The text is matched exactly, including the two spaces.
        assertEquals("newTuneIn  PLAYING", playView.getText().toString());

        DeviceTokenInfo info = new DeviceTokenInfo();
        info.access_token = "abc";
        TuneInHelper.saveDeviceToken(activity, device, info);
        // Cleared so that the next wait sees the new /playSource, not the first one. With a device
        // token saved, isLogin becomes "1" and the given name is sent as is.
        speaker.received.clear();
        listener.play(activity, "http://station", "Jazz");
        waitFor(() -> speaker.received.contains("/playSource"));
        assertEquals("1", speaker.last("/playSource").get("isLogin"));
        assertEquals("Jazz", speaker.last("/playSource").get("Name"));
    }

    @Test
    public void tokenFromDeviceIsSavedThenReported() throws InterruptedException {
        TokenCallback callback = new TokenCallback() {
            public void onSuccess() { events.add("success " + token()); }
            public void onFailure() { events.add("failure"); }
        };
        // The first call takes the token from the speaker and saves it before onSuccess, which
        // reads it back through token(); after speaker.stop() the second call ends in onFailure.
        speaker.token = "device-token";
        listener.getTokenFromDevice(activity, callback);
        waitFor(() -> events.size() == 1);
        speaker.stop();
        listener.getTokenFromDevice(activity, callback);
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("success device-token", "failure"), events);
    }

    @Test
    public void togglePlayPauseFollowsThePlayStatus() throws InterruptedException {
        device.devInfoExt.setDlnaPlayStatusByLocal("PLAYING");
        listener.togglePlayPause();
        // Checked before any wait, so the local status changes within togglePlayPause itself; the
        // /pause request is waited for after.
        assertEquals("PAUSED_PLAYBACK", device.devInfoExt.getDlnaPlayStatus());
        waitFor(() -> speaker.received.contains("/pause"));
        listener.togglePlayPause();
        assertEquals("PLAYING", device.devInfoExt.getDlnaPlayStatus());
        device.devInfoExt.setDlnaPlayStatusByLocal("STOPPED");
        listener.togglePlayPause();
        // STOPPED toggles to PLAYING, as PAUSED_PLAYBACK does.
        assertEquals("PLAYING", device.devInfoExt.getDlnaPlayStatus());
        device.devInfoExt.setDlnaTrackSource("Prime");
        device.devInfoExt.setDlnaPlayStatusByLocal("PAUSED_PLAYBACK");
        listener.togglePlayPause();
        // With track source "Prime", a paused status stays PAUSED_PLAYBACK locally, yet a /play
        // still goes out. The three /play requests counted below come from this toggle and the two
        // before it.
        assertEquals("PAUSED_PLAYBACK", device.devInfoExt.getDlnaPlayStatus());
        waitFor(() -> speaker.received.stream().filter("/play"::equals).count() == 3);
    }

    @Test
    public void logoutConfirmedDropsBothTokensAndSkipsTheNextLogoutTip() throws InterruptedException {
        DeviceTokenInfo info = new DeviceTokenInfo();
        info.access_token = "abc";
        TuneInHelper.saveDeviceToken(activity, device, info);
        speaker.token = "abc";
        listener.showLogoutDialog(activity, 0);
        // Cancelling keeps the saved token "abc".
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", token());

        listener.showLogoutDialog(activity, 0);
        AlertDialog dialog = latestDialog();
        assertEquals("Are you sure you want to log out of TuneIn?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends /tunein/logout and clears both the app's token and the speaker's.
        waitFor(() -> speaker.received.contains("/tunein/logout"));
        assertNull(TuneInTokenUtils.getToken(activity, "speaker-1"));
        assertNull(speaker.token);

        // The first tip after a confirmed logout is skipped, so the latest dialog is still the
        // logout one; the second tip is shown.
        listener.showAccountLogoutTip(activity);
        assertEquals(dialog, latestDialog());
        listener.showAccountLogoutTip(activity);
        assertEquals("Your TuneIn account has been logged out.", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void accountChangedTipIsSkippedOnceAfterHide() {
        // Only the next tip is skipped: latestDialog() stays null after the first call, and the
        // second call shows the message.
        listener.hideNextAccountChangedTip();
        listener.showAccountChangedTip(activity);
        assertNull(latestDialog());
        listener.showAccountChangedTip(activity);
        assertEquals("Your TuneIn account has been changed.", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void showWindowHidesAndShowsThePlayView() {
        View playView = activity.findViewById(R.id.play_view);
        listener.showWindow(activity, 1);
        // Idling after each call lets a change made through the main looper show before the check;
        // 1 shows the play view and 0 hides it as GONE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, playView.getVisibility());
        listener.showWindow(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, playView.getVisibility());
    }

    @Test
    public void loginOpensTheSignInPageAndPositionGoesToTheSpeaker() throws InterruptedException {
        listener.login(activity, 0);
        // The page is opened as ACTION_VIEW, with a URL ending in the device uuid.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("speaker-1"));

        // The position goes out as the string "42", alongside the url.
        listener.updatePlayPosition("http://station", 42);
        waitFor(() -> speaker.received.contains("/tunein/position"));
        assertEquals("42", speaker.last("/tunein/position").get("position"));
        assertEquals("http://station", speaker.last("/tunein/position").get("url"));
    }

    @Test
    public void exitFinishesOtherActivitiesAndTheContentOneWithNoPages() {
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An activity other than MusicContentPagersActivity is finished outright, while the one
        // built in setUp is finished only when exit is given that activity.
        listener.exit(other);
        assertTrue(other.isFinishing());
        assertFalse(activity.isFinishing());
        listener.exit(activity);
        assertTrue(activity.isFinishing());
    }
}

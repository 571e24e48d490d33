/*
 * Drives the whole app through Robolectric against a radio server running on this machine. Each
 * test launches the app through AppHost, taps buttons or sends intents, then polls with until,
 * which moves the main looper forward in real time while AppHost hands started and stopped service
 * intents on to PlayerService. Results are read from the status and song lines, the play button's
 * drawable, the recorded broadcasts, the foreground notification and the BASS channel volume. The
 * stream constants come from implementing IStreamConstants. tearDown destroys any service that is
 * still running, so the next test starts without one.
 */
package com.dranevik.myradio;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dranevik.stream.IStreamConstants;
import com.dranevik.stream.PlayerService;
import com.un4seen.bass.BASS;

/**
 * The app's jobs, as a user meets them, and the rules that they rest on. The station is the
 * radio on this machine (radio/start); AppHost hands the app's intents on as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest implements IStreamConstants
{
    /**
     * The base of every stream and admin URL, to which mount paths such as /live, /mp3 and
     * /nothing are added; it is also sent as KEY_URL_ROOT_STREAM.
     */
    private static final String ROOT = "http://radio.example:8000";
    /**
     * A new host for each test, so no recorded service intents carry over from one test to the
     * next.
     */
    private AppHost host;
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void setUp()
    {
        host = new AppHost();
        notifications = host.application.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown()
    {
        // Null when the app has already stopped the service, for example after stop().
        if (host.service != null)
        {
            host.service.destroy();
        }
    }

    // 1. Open the app
    @Test
    public void openingShowsTheScreenAndPlaysByItself() throws Exception
    {
        open();
        // The four views that must be visible right after launch.
        for (int id : new int[] { R.id.tv_status, R.id.tv_song, R.id.btn_play, R.id.seek_volumne })
        {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Playback starts by itself: launch() hands on the start that the screen sent, so a
        // service exists without any tap.
        assertNotNull(host.service);
    }

    // 2. Play, both stream types
    @Test
    public void playBuffersThenPlaysBothTypes() throws Exception
    {
        open();
        // open() alone leads to playback.
        assertPlays();
        stop();
        // One tap on the stopped screen starts playback again, and the status must pass through
        // the buffering text before it reaches play.
        activity.findViewById(R.id.btn_play).performClick();
        assertTrue(until(() -> status().startsWith("Buffering: ")));
        assertPlays();
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.icon_pause, icon());
        stop();
        // Starts the service directly with a chosen type and source instead of through the button:
        // here the AAC type on the /mp3 mount with the SHOUTcast source.
        start(ROOT + "/mp3", TYPE_STREAM_AAC, TYPE_SHOUT_CAST);
        assertPlays();
    }

    // 3. Song now playing
    @Test
    public void songLineShowsTheTitleOfEachSourceType() throws Exception
    {
        open();
        assertPlays();
        // The title reaches the song line from the stream's tags.
        assertTrue(until(() -> song().equals("The Tones-Sine Song")));
        // The service runs in the foreground under NOTIFICATION_ID, with the app name as the title
        // and the song put into the default note format.
        assertEquals(NOTIFICATION_ID, shadowOf(host.service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(string(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(String.format(string(R.string.format_info_default_note), "The Tones-Sine Song"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        stop();
        // A second source type on the /mp3 mount must also reach the song line; the expected text
        // is that mount's title.
        start(ROOT + "/mp3", TYPE_STREAM_MP3, TYPE_SHOUT_CAST);
        assertTrue(until(() -> song().equals("The Tones - Square Song")));
    }

    // 4. Stop
    @Test
    public void stopEndsTheServiceAndItsNotification() throws Exception
    {
        open();
        assertPlays();
        // The notification exists while the stream plays, and stop must remove it together with
        // the service.
        assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
        stop();
        assertEquals(R.drawable.icon_play, icon());
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
    }

    // 5. Volume
    @Test
    public void volumeBarShowsAndSetsTheMusicVolume() throws Exception
    {
        AudioManager audio = host.application.getSystemService(AudioManager.class);
        // Set before open so that the bar takes its first position from this value.
        audio.setStreamVolume(STREAM_MUSIC, 7, 0);
        open();
        SeekBar bar = activity.findViewById(R.id.seek_volumne);
        // The assertions fix the bar's scale: stream volume 7 must show as progress 46, and
        // progress 20 must set the stream volume to 3, so changing either scale breaks both
        // checks.
        assertEquals(46, bar.getProgress());
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC));
        Bundle move = new Bundle();
        move.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 20);
        // Moves the bar through the accessibility action, which reports the change to listeners as
        // user input; a plain setProgress would not.
        bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, move);
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    }

    // 6. Calls
    @Test
    public void callsMuteAndRestoreTheStream() throws Exception
    {
        open();
        assertPlays();
        // Reads the service's private BASS channel handle so the test can query the channel's
        // volume directly.
        int channel = ReflectionHelpers.getField(host.service.get(), "mChannelHandle");
        TelephonyManager phone = host.application.getSystemService(TelephonyManager.class);
        // A ringing call must mute the channel to 0, going idle must restore it to 1, and an
        // outgoing-call broadcast must mute it again; the delta of 0 asks for exact values.
        shadowOf(phone).setCallState(CALL_STATE_RINGING, "5550100");
        assertEquals(0, BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_VOL), 0);
        shadowOf(phone).setCallState(CALL_STATE_IDLE, null);
        assertEquals(1, BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_VOL), 0);
        host.application.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_VOL), 0);
    }

    // 7. No network: a resume stops the service as well, a tap shows the dialog
    @Test
    public void withoutNetworkTheDialogShowsAndResumeStopsTheService() throws Exception
    {
        open();
        // With no active network, getActiveNetworkInfo returns null and the device reads as
        // offline.
        offline();
        // A pause and resume make the screen check the network again; the stop that this sends
        // takes effect only when handOn passes it on.
        host.main.pause().resume();
        host.handOn();
        assertNull(host.service);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // the service went while it buffered: no play follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, plays());
        // Clears the recorded dialogs, so the next check sees only the dialog that the tap shows.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(string(R.string.info_no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // 8. Errors: a stream that can't be opened, then one that the server closes
    @Test
    public void aStreamThatFailsOrEndsStopsTheScreen() throws Exception
    {
        open();
        assertPlays();
        stop();
        ((TextView) activity.findViewById(R.id.tv_status)).setText("");
        // A mount the server does not serve, so the server answers with an error status and the
        // stream cannot be opened.
        start(ROOT + "/nothing", TYPE_STREAM_MP3, TYPE_ICE_CAST);
        // Checked right after the start command: the failed open leaves the static flag false.
        assertFalse(PlayerService.isStartedPlay);
        assertTrue(until(() -> status().equals("State: Stop") && host.service == null));
        // The failure must show the channel-error toast and put the button back to play.
        assertEquals(string(R.string.title_channel_error), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_play, icon());
        start(ROOT + "/live", TYPE_STREAM_MP3, TYPE_ICE_CAST);
        assertPlays();
        // Ends the stream from the server side: it lists the clients on /live through the admin
        // interface and removes each one, the app's connection among them.
        Matcher listener = Pattern.compile("<ID>(\\d+)</ID>").matcher(admin("listclients?mount=/live"));
        while (listener.find())
        {
            admin("killclient?mount=/live&id=" + listener.group(1));
        }
        // An end from the server side fires the BASS end sync, which must stop both the screen and
        // the service.
        assertTrue(until(() -> status().equals("State: Stop") && host.service == null));
    }

    // 9. The notification
    @Test
    public void theNotificationOpensMainActivityWhileOpenElseSplash() throws Exception
    {
        open();
        assertPlays();
        // While MainActivity is alive, the notification's content intent points at it.
        assertEquals(MainActivity.class.getName(), notificationIntent().getComponent().getClassName());
        // Destroying the activity clears the online flag in MainActivity.onDestroy.
        host.main.pause().stop().destroy();
        // Moves the looper clock ten seconds at once, so work that the service delays by up to
        // that long runs now; the next until then waits in real time for the changed intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(until(() -> notificationIntent().getComponent().getClassName().equals(SplashActivity.class.getName())));
        // The new intent, now for SplashActivity, carries SERVICE_SHOW_NOTIFICATION and the
        // current song.
        assertEquals(SERVICE_SHOW_NOTIFICATION, notificationIntent().getAction());
        assertEquals("The Tones-Sine Song", notificationIntent().getStringExtra(KEY_DATA_SONG));
    }

    // The rules that the jobs rest on

    @Test
    public void theStartGuardStartsNothingWithoutBothUrlsAndAType() throws Exception
    {
        // Three start intents, each missing one thing: the play URL, the type (0) or the root URL
        // (empty). None of them may go to the foreground or set isStartedPlay.
        Intent[] intents = { intent(null, TYPE_STREAM_MP3, TYPE_ICE_CAST), intent(ROOT + "/live", 0, TYPE_ICE_CAST),
                intent(ROOT + "/live", TYPE_STREAM_MP3, TYPE_ICE_CAST).putExtra(KEY_URL_ROOT_STREAM, "") };
        for (Intent intent : intents)
        {
            // Built directly rather than through AppHost, so each intent gets a service instance
            // of its own.
            ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
            assertNull(shadowOf(service.get()).getLastForegroundNotification());
            assertFalse(PlayerService.isStartedPlay);
            service.destroy();
        }
    }

    @Test
    public void withoutATitleTheDefaultInfoKeepsTheSongLineEmpty() throws Exception
    {
        open();
        assertPlays();
        stop();
        // an MP3 stream carries no Ogg comments for the Icecast source type
        start(ROOT + "/mp3", TYPE_STREAM_MP3, TYPE_ICE_CAST);
        assertPlays();
        ((TextView) activity.findViewById(R.id.tv_song)).setText("x");
        // Runs ten seconds of delayed work at once, before waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(until(() -> song().isEmpty()));
        List<Intent> sent = shadowOf(host.application).getBroadcastIntents();
        // Takes the latest INTENT_UPDATE_SONG broadcast, which must carry the default info from
        // the start intent while the song line stays empty.
        Intent update = sent.stream().filter(i -> INTENT_UPDATE_SONG.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(String.format(string(R.string.format_info_default), string(R.string.app_name)), update.getStringExtra(KEY_INFO));
        // A missing title does not stop playback.
        assertEquals("State: Play", status());
    }

    @Test
    public void tapsWhileAStartIsPendingDoNothing() throws Exception
    {
        open();
        // The tap comes while the launch's own start is still buffering, and it must neither stop
        // nor restart the stream.
        activity.findViewById(R.id.btn_play).performClick();
        // Passes on anything that the tap sent; a stop would leave no service.
        host.handOn();
        assertNotNull(host.service);
        assertEquals(R.drawable.icon_pause, icon());
        assertPlays();
    }

    @Test
    public void aTitleRefreshWithoutNetworkStopsTheStream() throws Exception
    {
        open();
        assertPlays();
        int channel = ReflectionHelpers.getField(host.service.get(), "mChannelHandle");
        offline();
        // Ten seconds of looper time let a title refresh come due, and that refresh finds no
        // network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Here BASS gives -1 for a handle it does not know, so the service has freed the channel.
        assertEquals(-1, BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_VOL), 0);
        assertTrue(until(() -> status().equals("State: Stop") && host.service == null));
    }

    /**
     * Keeps the activity that the splash screen started; launch has already passed on that
     * activity's automatic start.
     */
    private void open() throws Exception
    {
        activity = (MainActivity) host.launch();
    }

    /** Waits for the play broadcast, which follows the buffering, and the state it shows. */
    private void assertPlays() throws Exception
    {
        // Counts before waiting, so a play broadcast from earlier cannot satisfy the wait.
        long before = plays();
        assertTrue(until(() -> plays() > before && status().equals("State: Play")));
    }

    private long plays()
    {
        // Robolectric records every broadcast the app sends during the test, and only the
        // INTENT_PLAY ones are counted.
        return shadowOf(host.application).getBroadcastIntents().stream().filter(i -> INTENT_PLAY.equals(i.getAction())).count();
    }

    /** Taps the button of a playing screen and waits for the stopped state. */
    private void stop() throws Exception
    {
        activity.findViewById(R.id.btn_play).performClick();
        // Both the stop text and the service's destruction must hold; the handOn inside until is
        // what applies the stop.
        assertTrue(until(() -> status().equals("State: Stop") && host.service == null));
    }

    private void start(String url, int type, int source)
    {
        // Started from the activity like the app's own starts and passed on at once; this call
        // does not wait for playback.
        activity.startService(intent(url, type, source));
        host.handOn();
    }

    private Intent intent(String url, int type, int source)
    {
        // Carries all five extras that a start needs; the default info is the app name in the
        // default format, the text that the test without a title expects.
        return new Intent(host.application, PlayerService.class).putExtra(KEY_URL_PLAY, url).putExtra(KEY_URL_ROOT_STREAM, ROOT)
                .putExtra(KEY_TYPE_STREAM, type).putExtra(KEY_SOURCE_STREAM, source)
                .putExtra(KEY_DEFAULT_INFO, String.format(string(R.string.format_info_default), string(R.string.app_name)));
    }

    private void offline()
    {
        shadowOf(host.application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private boolean until(BooleanSupplier done) throws InterruptedException
    {
        // Up to twenty seconds of real time, with the looper kept in step.
        return host.runUntil(done, 20000);
    }

    private String status()
    {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    private String song()
    {
        return ((TextView) activity.findViewById(R.id.tv_song)).getText().toString();
    }

    private int icon()
    {
        // Identifies the button's icon by the resource that its background drawable was created
        // from.
        return shadowOf(activity.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId();
    }

    private String string(int id)
    {
        return host.application.getString(id);
    }

    private Intent notificationIntent()
    {
        // The intent saved inside the notification's PendingIntent.
        return shadowOf(shadowOf(notifications).getNotification(NOTIFICATION_ID).contentIntent).getSavedIntent();
    }

    /** A call to icecast's admin interface on the radio of this machine (radio/icecast.xml). */
    private static String admin(String call) throws Exception
    {
        // Sends basic authentication with the admin credentials from that server's config.
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + "/admin/" + call).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:radio-admin".getBytes(StandardCharsets.UTF_8)));
        // The response body is the admin XML, which the caller searches with a regex.
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

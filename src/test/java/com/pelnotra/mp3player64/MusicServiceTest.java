package com.pelnotra.mp3player64;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.receiver.MusicWidgetProvider;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.ListType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service (MusicService) and what reaches it: its started actions, the notification,
 * the media session, audio focus, the sleep timer, media keys, headset, Bluetooth and the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Prefix of the service's started actions; send appends "play", "next" or "prev".
     */
    private static final String ACTION = "com.player.full.ares.music.radiazoya.mp3.action.";
    private static final File MUSIC = new File("src/test/resources/music");

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private MusicService service;
    private List<Song> queue;
    /**
     * Size of the recently played list already counted. nextPlay expects it to grow by exactly one
     * per started song.
     */
    private int played;

    @After
    public void shutdown() {
        Host.shutdown();
    }

    @Test
    public void playbackService() throws Exception {
        startPlaying();
        // The four test songs, in library order.
        assertEquals(4, queue.size());
        assertEquals(ListType.LIBRARY, service.getPlayingListType());

        // the notification shows the song playing; its next button reaches the service
        assertEquals(queue.get(0).getTitle(), text(notification(), R.id.status_bar_track_name));
        assertEquals(R.drawable.ic_pause_player, image(notification(), R.id.status_bar_play));
        notification().findViewById(R.id.status_bar_next).performClick();
        // Index 0 plays, so the notification's next button moves to 1.
        assertNextPlay(1);
        assertEquals(queue.get(1).getTitle(), text(notification(), R.id.status_bar_track_name));

        // the media session tells the song and that it plays
        final MediaControllerCompat session = sessionController();
        // Session updates arrive after the song starts, so they are polled.
        assertTrue(Host.waitFor(() -> session.getMetadata() != null && queue.get(1).getTitle()
                .equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));
        assertEquals(queue.get(1).getArtist(), session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // losing the audio focus pauses, gaining it back resumes
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // both songs were saved as recently played, the last one first
        assertEquals(Arrays.asList(queue.get(1).getID(), queue.get(0).getID()), recentlyPlayed());

        // the notification's play button pauses; notification and session show it
        notification().findViewById(R.id.status_bar_play).performClick();
        assertPaused();
        assertEquals(R.drawable.ic_play_player, image(notification(), R.id.status_bar_play));
        assertTrue(Host.waitFor(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED));
        // the rebuilt notification still opens the main screen when tapped
        assertEquals(MainActivity.class.getName(),
                shadowOf(status().contentIntent).getSavedIntent().getComponent().getClassName());

        // the next start goes on with the same song
        long song = queue.get(1).getID();
        // A fresh start on the same device must resume the last song at its index, here 1.
        Host.shutdown();
        launch();
        assertEquals(1, service.getSongIndex());
        assertEquals(song, service.getPlayingSong().getID());
    }

    @Test
    public void lastPlayedListRestoredOnNextStart() throws Exception {
        Host.boot(MUSIC);
        // Opening one file plays it as a SINGLE list. After a restart it comes back as a one-song
        // LAST_PLAYED list.
        main = Host.open(Host.onDevice("Beta Singer - City Lights.mp3")).get();
        service = main.getMusicService();
        assertTrue(Host.waitFor(service::isPlaying));
        assertEquals(ListType.SINGLE, service.getPlayingListType());
        long song = service.getPlayingSong().getID();

        Host.shutdown();
        launch();
        assertEquals(ListType.LAST_PLAYED, service.getPlayingListType());
        assertEquals(Collections.singletonList(song), ids(queue));
        assertEquals(song, service.getPlayingSong().getID());
    }

    @Test
    public void sleepTimer() throws Exception {
        startPlaying();
        // a time of day two hours on (the next day when that passes midnight)
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis());
        // Adding two hours and then setting minute 30 keeps the target ahead. At 14:50 it becomes
        // 16:30, 1 h 40 min later; at 22:10 it becomes 00:30, and add rolls the date on.
        at.add(Calendar.HOUR_OF_DAY, 2);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        // Seconds and milliseconds are zeroed, so the alarm time must match to the millisecond.
        at.set(Calendar.MILLISECOND, 0);
        int hour = at.get(Calendar.HOUR_OF_DAY);

        // set in the settings: saved, then handed to the service
        PreferenceHandler preferences = new PreferenceHandler(app);
        preferences.saveSleepTimeHour(hour);
        preferences.saveSleepTimeMinute(30);
        service.setSleepTimer(hour, 30);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // setSleepTimer leaves exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);

        // when it goes off the music pauses and the alarm is set again
        alarms.fireAlarm(alarm);
        assertPaused();
        assertEquals("Sleep Timer: Music stopped", ShadowToast.getTextOfLatestToast());
        // Firing schedules the same time again rather than adding a second alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // cleared in the settings
        service.cancelSleepTimer();
        // Cancelling removes the alarm entirely.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void mediaKeysHeadsetBluetooth() throws Exception {
        startPlaying();
        PreferenceHandler preferences = new PreferenceHandler(app);

        // media keys (MediaButtonReceiver): a press is a key down and a key up
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNextPlay(1);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertNextPlay(0);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPaused();
        // The headset hook toggles like play/pause and resumes song 0.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertPlaying(0);

        // headset: unplugging pauses; plugging in plays only when that setting is on
        headset(0);
        assertPaused();
        headset(1);
        // Nothing should happen here, so the test lets 300 ms pass and checks that playback stayed
        // paused.
        Host.run(300);
        assertFalse(service.isPlaying());
        preferences.saveHeadsetPluggedStartPlaying(true);
        // Turning the setting on takes effect on the next plug without restarting the service.
        headset(1);
        assertPlaying(0);

        // Bluetooth: disconnecting pauses; connecting plays when that setting is on
        bluetooth(BluetoothProfile.STATE_DISCONNECTED);
        assertPaused();
        preferences.saveBluetoothPluggedStartPlaying(true);
        bluetooth(BluetoothProfile.STATE_CONNECTED);
        assertPlaying(0);

        // the media session's buttons (lock screen, Bluetooth remote)
        MediaControllerCompat session = sessionController();
        // Only a key down is sent here, unlike press.
        session.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertPaused();
        session.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertPlaying(0);
        session.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertNextPlay(1);
    }

    @Test
    public void mediaKeyBeforeTheAppRuns() throws Exception {
        // the first press starts the service, which loads the songs and plays
        Host.boot(MUSIC);
        // No service runs yet; the key alone starts it.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue("a song plays", Host.waitFor(() -> Host.service() != null && Host.service().isPlaying()));
    }

    @Test
    public void widget() throws Exception {
        startPlaying();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(MusicWidgetProvider.class, R.layout.status_widget);
        final View widget = shadowOf(widgets).getViewFor(id);

        // the new widget shows the song playing
        assertTrue(Host.waitFor(() -> queue.get(0).getTitle().equals(text(widget, R.id.status_bar_track_name))));
        assertEquals(R.drawable.ic_pause_player, image(widget, R.id.status_widget_bar_play));

        // its buttons reach the service, and it follows
        widget.findViewById(R.id.status_widget_bar_next).performClick();
        assertNextPlay(1);
        // The widget uses the same track name id as the notification layout.
        assertEquals(queue.get(1).getTitle(), text(widget, R.id.status_bar_track_name));
        widget.findViewById(R.id.status_widget_bar_play).performClick();
        assertPaused();
        assertEquals(R.drawable.ic_play_player, image(widget, R.id.status_widget_bar_play));
        widget.findViewById(R.id.status_widget_bar_prev).performClick();
        assertNextPlay(0);
        assertEquals(queue.get(0).getTitle(), text(widget, R.id.status_bar_track_name));
    }

    @Test
    public void nextPreviousAndCompletionWrapAround() throws Exception {
        startPlaying();
        send("prev");
        // From index 0, prev wraps to the last song, 3.
        assertNextPlay(3);
        // the last song ends: the first one follows
        assertNextPlay(0);
        send("next");
        assertNextPlay(1);
        send("prev");
        assertNextPlay(0);
    }

    @Test
    public void repeatReplaysShuffleNeverRepeatsAndQueueAdds() throws Exception {
        startPlaying();

        // repeat: the song that ends plays again
        main.findViewById(R.id.player_btn_repeat).performClick();
        assertTrue(Host.waitFor(service::isRepeatOn));
        // Song 0 runs to its end and starts again, so nextPlay sees one more recent entry at the
        // same index.
        assertNextPlay(0);

        // shuffle (turns repeat off): next never plays the same song again
        main.findViewById(R.id.player_btn_shuffle).performClick();
        assertTrue(Host.waitFor(service::isShuffleOn));
        assertFalse(service.isRepeatOn());
        // Twenty rounds over four songs; each next must land on a different index.
        for (int i = 0; i < 20; i++) {
            long before = service.getSongIndex();
            send("next");
            assertNotEquals(before, nextPlay());
        }

        // songs added to the queue go to its end; the library stays as it is
        assertTrue(service.addSongToQueue(queue.get(2)));
        assertTrue(service.addSongListToQueue(Arrays.asList(queue.get(0), queue.get(1))));
        assertEquals(Arrays.asList(queue.get(0).getID(), queue.get(1).getID(), queue.get(2).getID(),
                queue.get(3).getID(), queue.get(2).getID(), queue.get(0).getID(), queue.get(1).getID()), ids(queue));
        // The library list keeps only its first four.
        assertEquals(ids(queue.subList(0, 4)), ids(service.getUserSongList()));
    }

    @Test
    public void emptyLibrary() throws Exception {
        File empty = new File("target/empty-music");
        // Passes if the folder already exists or can be made. Files left in it would break the
        // empty-library premise.
        assertTrue(empty.isDirectory() || empty.mkdirs());
        Host.boot(empty);
        main = Host.launch().get();
        service = main.getMusicService();
        assertTrue(Host.waitFor(() -> service.getUserSongList() != null));
        assertTrue(service.getUserSongList().isEmpty());

        // nothing to queue to
        Song song = new Song(1, "Song", "Artist", 1000, "Album", 1, null);
        // Both queue calls report false when the library is empty.
        assertFalse(service.addSongToQueue(song));
        assertFalse(service.addSongListToQueue(Collections.singletonList(song)));

        // the play button tells the library is empty; the service's play and next do nothing
        main.findViewById(R.id.player_panel_btn_play_pause).performClick();
        assertEquals(app.getString(R.string.service_empty_library), ShadowToast.getTextOfLatestToast());
        send("play");
        send("next");
        // Nothing should start, so the test lets 300 ms pass before checking that nothing plays.
        Host.run(300);
        assertFalse(service.isPlaying());
        assertNull(service.getPlayingSong());
        assertNull(service.getPlayingSongList());
    }

    @Test
    public void storagePermissionDenied() throws Exception {
        Host.boot(MUSIC);
        // Denied before launch, so the main screen has to ask for both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Host.launch().get();
        service = main.getMusicService();

        // the user denies the request: the main screen closes with the app's toast
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
        String denied = app.getString(R.string.main_permission_denied);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());

        // the service refuses to play
        ShadowToast.reset();
        send("next");
        // Exactly one toast for the one refused action.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
        assertNull(service.getPlayingSong());
    }

    /**
     * Boots the device with the test songs, launches the app and taps the panel's play button.
     */
    private void startPlaying() throws Exception {
        Host.boot(MUSIC);
        launch();
        main.findViewById(R.id.player_panel_btn_play_pause).performClick();
        assertNextPlay(0);
    }

    private void launch() {
        main = Host.launch().get();
        service = main.getMusicService();
        // Only a chosen song is awaited, not playback; queue is that song's list.
        assertTrue(Host.waitFor(() -> service.getPlayingSong() != null));
        queue = service.getPlayingSongList();
        // Earlier plays, such as those from before a restart, are not counted.
        played = recentlyPlayed().size();
    }

    /**
     * Waits for the next song to start (one song, saved as recently played) and gives its index.
     */
    private long nextPlay() {
        // Waits for the list to grow, then requires growth by exactly one, so two songs starting
        // between polls fail.
        assertTrue("a song starts", Host.waitFor(() -> recentlyPlayed().size() > played));
        assertEquals("one song started", ++played, recentlyPlayed().size());
        assertTrue(service.isPlaying());
        // The newest recent entry must be the song at the current index.
        assertEquals(queue.get((int) service.getSongIndex()).getID(), (long) recentlyPlayed().get(0));
        return service.getSongIndex();
    }

    private void assertNextPlay(int index) {
        assertEquals(index, nextPlay());
    }

    private void assertPlaying(final int index) {
        assertTrue("song " + index + " plays", Host.waitFor(() -> service.isPlaying()
                && service.getSongIndex() == index && service.getPlayingSong().getID() == queue.get(index).getID()));
    }

    private void assertPaused() {
        assertTrue("paused", Host.waitFor(() -> !service.isPlaying()));
    }

    private void send(String action) {
        app.startService(new Intent(app, MusicService.class).setAction(ACTION + action));
    }

    private void press(int key) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        }
    }

    private void headset(int state) {
        // In ACTION_HEADSET_PLUG, state 0 means unplugged and 1 means plugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    private Notification status() {
        // Null if the service has posted no notification under this id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1111);
    }

    /**
     * The notification as the status bar shows it.
     */
    private View notification() {
        // Each call inflates new views from the current notification, so it is read again after
        // every change.
        return status().contentView.apply(app, new FrameLayout(app));
    }

    /**
     * A controller of the session the notification names, as the lock screen and Bluetooth use it.
     */
    private MediaControllerCompat sessionController() throws Exception {
        // Fails if the notification carries no session token.
        return new MediaControllerCompat(app, MediaSessionCompat.Token.fromToken(
                status().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION)));
    }

    private List<Long> recentlyPlayed() {
        List<Song> songs = new PreferenceHandler(app).getRecentlyPlayedSongs();
        // A missing saved list counts as empty, so counting starts at 0.
        return songs == null ? new ArrayList<Long>() : ids(songs);
    }

    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getID());
        }
        return ids;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // The drawable's resource id, for comparison with R.drawable values.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}

/*
 * Checks the settings dialog end to end on a Robolectric device that Host boots with the test
 * music before each test and shuts down after it. Tests open the dialog through the main screen's
 * settings button, tap its controls, then read the values back through a new PreferenceHandler and
 * from the screen, including after the activity restarts. Broadcast helpers send headset and
 * Bluetooth intents, each followed by Host.deliver, before playback is checked. playedSongLists
 * uses PreferenceHandler alone, with the library read through CursorHandler.
 */
package com.pelnotra.mp3player64;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.pelnotra.mp3player64.MainScreenTest.dialog;
import static com.pelnotra.mp3player64.MainScreenTest.songTitles;
import static com.pelnotra.mp3player64.MainScreenTest.tap;
import static com.pelnotra.mp3player64.MainScreenTest.text;
import static com.pelnotra.mp3player64.MainScreenTest.visibleTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings dialog, where its settings are used, and the PreferenceHandler rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every test starts from a freshly booted device holding the four test songs.
     */
    @Before
    public void boot() throws Exception {
        Host.boot(new File("src/test/resources/music"));
    }

    @After
    public void shutdown() {
        Host.shutdown();
    }

    /**
     * Every setting tapped in the dialog is saved and shown again when the dialog reopens;
     * closing it refilters the songs list; the start page opens on the next launch.
     */
    @Test
    public void settings() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        PreferenceHandler preferences = new PreferenceHandler(main);
        View view = openSettings(main);
        // The start page is saved as the radio button's own view id, which the assertion below
        // compares it with.
        view.findViewById(R.id.dg_settings_rdb_files).performClick();
        // Each tap toggles its box; the expected values show six boxes ending ticked and the
        // artist-art box ending unticked, so that box was ticked before the tap.
        for (int box : new int[]{R.id.dg_settings_chBx_id3_cover, R.id.dg_settings_chBx_headset_plugged,
                R.id.dg_settings_chBx_bluetooth_plugged, R.id.dg_settings_chbx_hide_unknown,
                R.id.dg_settings_chbx_hide_clips, R.id.dg_settings_chbx_download_artist_art,
                R.id.dg_settings_chbx_download_album_art}) {
            view.findViewById(box).performClick();
        }
        ((EditText) view.findViewById(R.id.dg_settings_hide_tracks_edit)).setText("2");
        // The sleep timer is set through a time picker to 1 h 30 min and confirmed with the
        // positive button; the wait covers the save.
        view.findViewById(R.id.dg_settings_edt_sleeptimer).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(1, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> preferences.getSleepTimeMinutes() == 30));

        assertEquals(R.id.dg_settings_rdb_files, preferences.getStartPage());
        // The order follows the getters: the seven boxes, then the short-track limit saved in
        // milliseconds (2 s typed becomes 2000), then the sleep hour and minutes.
        assertEquals(Arrays.asList(true, true, true, true, true, false, true, 2000, 1, 30),
                Arrays.<Object>asList(preferences.getSettingsShowID3Cover(),
                        preferences.getHeadsetPluggedStartPlaying(), preferences.getBluetoothPluggedStartPlaying(),
                        preferences.getSqlFilterHideUnknown(), preferences.getSqlFilterHideSmallTracks(),
                        preferences.getSettingsAutoDownloadArtistArt(), preferences.getSettingsAutoDownloadAlbumArt(),
                        preferences.getSqlFilterHideSmallTracksLowerAs(), preferences.getSleepTimeHour(),
                        preferences.getSleepTimeMinutes()));
        // The field shows the hour and minutes zero-padded, with spaces around the colon.
        assertEquals("01 : 30", text(view, R.id.dg_settings_edt_sleeptimer));

        view.findViewById(R.id.dg_settings_close).performClick();
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Settings") == null));
        // Closing refilters: with unknown and short tracks hidden, "untagged tune" drops out and
        // three titles remain in title order.
        assertTrue(Host.waitFor(() -> songTitles(main).equals(Arrays.asList("City Lights", "Evening Rain",
                "Morning Light"))));

        // Reopening builds the dialog from the saved values, so each control reflects what was
        // tapped rather than its default.
        View again = openSettings(main);
        assertTrue(((RadioButton) again.findViewById(R.id.dg_settings_rdb_files)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.dg_settings_chbx_hide_unknown)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.dg_settings_chbx_download_artist_art)).isChecked());
        assertEquals("2", text(again, R.id.dg_settings_hide_tracks_edit));
        assertEquals("01 : 30", text(again, R.id.dg_settings_edt_sleeptimer));

        // After finishing, a new launch opens on the saved start page, and the Files tab is the
        // only one visible.
        Host.finish(controller);
        MainActivity next = Host.launch().get();
        assertTrue(Host.waitFor(() -> visibleTabs(next).equals(Collections.singletonList("FragmentFiles"))));
    }

    /** Rule: an emptied "hide short tracks" field keeps the saved seconds and is refilled after 1.5 s. */
    @Test
    public void hideShortTracksEmptySecondsRefilled() {
        MainActivity main = Host.launch().get();
        View view = openSettings(main);
        EditText seconds = view.findViewById(R.id.dg_settings_hide_tracks_edit);
        // The default limit is shown as 20 seconds and stored as 20000 ms.
        assertEquals("20", seconds.getText().toString());
        seconds.setText("");
        // Still empty after one second: the refill comes later, and the empty text is never saved,
        // as the stored 20000 below shows.
        Host.run(1000);
        assertEquals("", seconds.getText().toString());
        assertTrue(Host.waitFor(() -> "20".equals(seconds.getText().toString())));
        assertEquals(20000, new PreferenceHandler(main).getSqlFilterHideSmallTracksLowerAs());
    }

    /** Rule: choosing a language saves it and restarts the main screen in it, settings open again. */
    @Test
    public void languageRestartsMainScreen() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        View view = openSettings(main);
        ((Spinner) view.findViewById(R.id.dg_settings_spinner_lang)).setSelection(1);
        // Position 1 of the language spinner saves "de"; the activity then finishes and starts
        // itself again with an extra naming what changed.
        assertTrue(Host.waitFor(() -> "de".equals(new PreferenceHandler(main).getSettingsLanguage())));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Language", restart.getStringExtra("Changed"));

        // Robolectric only records the restart intent, so it is started by hand; the new activity
        // reopens settings, toasts the change and uses "de" both as the default locale and in its
        // resources.
        Host.finish(controller);
        MainActivity restarted = Host.start(restart).get();
        dialog(restarted, "Settings");
        assertEquals("Language changed", ShadowToast.getTextOfLatestToast());
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    /** Rule: a headset plug or a Bluetooth connection starts playing only when its setting is ticked. */
    @Test
    public void autoplayOnPlugOnlyWhenSet() {
        MainActivity main = Host.launch().get();
        // A song must be loaded so that a plug has something to play; the wait's result is not
        // asserted.
        Host.waitFor(() -> Host.service().getPlayingSong() != null);
        plugHeadset(main);
        connectBluetooth(main);
        // Gives the broadcasts half a second to act before checking that nothing plays while both
        // settings are off.
        Host.run(500);
        assertFalse(Host.service().isPlaying());

        View view = openSettings(main);
        // Ticking only the headset box makes the next plug start playback.
        view.findViewById(R.id.dg_settings_chBx_headset_plugged).performClick();
        plugHeadset(main);
        assertTrue(Host.waitFor(() -> Host.service().isPlaying()));
        // Pauses first so the Bluetooth checks start from silence; the settings dialog view stays
        // in use for the later tap.
        main.findViewById(R.id.player_btn_play_pause).performClick();
        assertTrue(Host.waitFor(() -> !Host.service().isPlaying()));

        // Bluetooth is still unticked, so a connection must not start playback even though the
        // headset box is ticked.
        connectBluetooth(main);
        Host.run(500);
        assertFalse(Host.service().isPlaying());
        view.findViewById(R.id.dg_settings_chBx_bluetooth_plugged).performClick();
        connectBluetooth(main);
        assertTrue(Host.waitFor(() -> Host.service().isPlaying()));
    }

    /**
     * Rule: the ad counter and the ad-free flag have keys of their own: the count goes on across
     * starts and taps without overwriting the last played song, which the next start selects
     * again; the flag reads as it was saved.
     */
    @Test
    public void adKeysKeepLastPlayedSong() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        // With four songs sorted by title, "Morning Light" is at position 2.
        assertTrue(Host.waitFor(() -> songTitles(main).size() == 4));
        tap(main.findViewById(R.id.fragment_songs_listview), 2);
        assertTrue(Host.waitFor(() -> Host.service().isPlaying()
                && "Morning Light".equals(Host.service().getPlayingSong().getTitle())));
        PreferenceHandler preferences = new PreferenceHandler(main);
        // Saved as true before finishing; the flag must read back unchanged after the next start.
        preferences.saveBatchIsAdFreeVersion(true);
        Host.finish(controller);

        MainActivity next = Host.launch().get();
        assertTrue(Host.waitFor(() -> Host.service().getPlayingSong() != null));
        assertEquals("Morning Light", Host.service().getPlayingSong().getTitle());
        next.findViewById(R.id.main_btn_drawermenu).performClick();
        // By now the ad counter has reached 3 across the two starts and the drawer tap, while the
        // last song id still equals the selected song's id.
        assertEquals(3, preferences.getAMTypePlayerOpen(null));
        assertEquals(Host.service().getPlayingSong().getID(), preferences.getLastSongId());
        assertTrue(preferences.getBatchIsAdFreeVersion());
    }

    /**
     * Rules: the last played list drops songs the library no longer holds; the recently played
     * list keeps the newest 100, newest first.
     */
    @Test
    public void playedSongLists() {
        PreferenceHandler preferences = new PreferenceHandler(RuntimeEnvironment.getApplication());
        // The four library songs; the loops below index them modulo 4 and rely on that count.
        List<Song> library = new CursorHandler(RuntimeEnvironment.getApplication()).getLibrarySongs();
        List<Song> saved = new ArrayList<>(library);
        // A song with an id the library lacks, inserted at position 1; reading the list back must
        // drop it and keep the rest in order.
        saved.add(1, new Song(9999, "Gone", "Nobody", 1000, null, 0, null));
        preferences.savedLastPlayedSongList(saved);
        assertEquals(ids(library), ids(preferences.getLastPlayedSongList()));

        // 101 saves cycling the four songs: the last (i = 100) is song 0, so it comes first; i =
        // 99 is song 3, second; the 100 kept reach back to i = 1, song 1, last; the save at i = 0
        // falls off.
        for (int i = 0; i <= 100; i++) {
            preferences.savedRecentlyPlayedSong(library.get(i % 4));
        }
        List<Song> recent = preferences.getRecentlyPlayedSongs();
        assertEquals(100, recent.size());
        assertEquals(library.get(0).getID(), recent.get(0).getID());
        assertEquals(library.get(3).getID(), recent.get(1).getID());
        assertEquals(library.get(1).getID(), recent.get(99).getID());
    }

    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getID());
        }
        return ids;
    }

    private static void plugHeadset(MainActivity main) {
        // A headset plug with state 1, followed by Host.deliver before the caller checks playback.
        main.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.deliver();
    }

    private static void connectBluetooth(MainActivity main) {
        // An A2DP state change to connected, delivered the same way.
        main.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        Host.deliver();
    }

    private static View openSettings(MainActivity main) {
        // Taps the settings button and returns the view of the fragment tagged "Settings", waiting
        // for it through MainScreenTest.dialog.
        main.findViewById(R.id.main_btn_settings).performClick();
        return dialog(main, "Settings").getView();
    }
}

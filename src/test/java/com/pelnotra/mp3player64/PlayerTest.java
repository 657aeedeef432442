package com.pelnotra.mp3player64;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PlaylistHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player panel, the player queue dialog and the equalizer dialog,
 * and the rules of the queue dialog. The library's queue is in file order: Evening Rain, Morning
 * Light, City Lights, untagged tune.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity main;
    private MusicService service;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void play() throws Exception {
        start();
        ListView songs = main.findViewById(R.id.fragment_songs_listview);
        // The song list fills in later than the activity starts, so this waits for all four rows
        // before any is read.
        assertTrue(Host.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 4));
        int row = 0;
        // The row is found by title, not assumed from file order, because this list's sort order
        // is not the queue's.
        while (!"Morning Light".equals(title((Cursor) songs.getAdapter().getItem(row)))) {
            row++;
        }
        songs.performItemClick(null, row, songs.getItemIdAtPosition(row));
        assertTrue(soon(() -> service.isPlaying() && "Morning Light".equals(playing())));
        assertTrue(Host.waitFor(() -> "Morning Light".equals(text(R.id.player_song_title))));
        assertEquals("Alpha Band", text(R.id.player_artist));
        assertEquals("First Album", text(R.id.player_song_album_large));
        // The duration is cut to whole seconds, not rounded: 2.99 s shows as 0:02.
        assertEquals("0:02", text(R.id.player_song_duration)); // 2.99 s

        // pause: the song stops and the panel shows where
        assertTrue(Host.waitFor(() -> service.getSongStreamPosition() >= 1000));
        // The song is at least 1 s in and under its 2.99 s end, so once paused the panel reads
        // 0:01.
        click(R.id.player_btn_play_pause);
        assertTrue(soon(() -> !service.isPlaying()));
        assertTrue(Host.waitFor(() -> "0:01".equals(text(R.id.player_curr_time))));
        // The panel's small button resumes what the large player's button paused; both drive the
        // one service.
        click(R.id.player_panel_btn_play_pause);
        assertTrue(soon(service::isPlaying));

        click(R.id.player_skip_next);
        assertTrue(soon(() -> service.isPlaying() && "City Lights".equals(playing())));
        assertTrue(Host.waitFor(() -> "City Lights".equals(text(R.id.player_song_title))));
        // player_skip_preview goes back one song in the queue.
        click(R.id.player_skip_preview);
        assertTrue(soon(() -> service.isPlaying() && "Morning Light".equals(playing())));

        // a fling to the left on the album art plays the next song, to the right the previous
        View art = main.findViewById(R.id.player_album_art);
        // 350 px to the left in 100 ms counts as a fling; the 10 px drift in y does not stop it.
        touch(art, 400, 100, 50, 110);
        assertTrue(soon(() -> service.isPlaying() && "City Lights".equals(playing())));
        touch(art, 50, 100, 400, 110);
        assertTrue(soon(() -> service.isPlaying() && "Morning Light".equals(playing())));

        // shuffle and repeat each turn the other off
        click(R.id.player_btn_shuffle);
        assertTrue(soon(service::isShuffleOn));
        // Turning repeat on turns shuffle off; the second click turns repeat off, so the queue
        // runs on in order.
        click(R.id.player_btn_repeat);
        assertTrue(soon(() -> service.isRepeatOn() && !service.isShuffleOn()));
        click(R.id.player_btn_repeat);
        assertTrue(soon(() -> !service.isRepeatOn()));

        // at its end the song goes on to the next
        assertTrue(Host.waitFor(() -> service.isPlaying() && "City Lights".equals(playing())));
        assertTrue(Host.waitFor(() -> "City Lights".equals(text(R.id.player_song_title))));

        // the large seek bar, tapped by the user while paused, moves the song and the position shown
        click(R.id.player_btn_play_pause);
        assertTrue(soon(() -> !service.isPlaying()));
        SeekBar bar = main.findViewById(R.id.player_large_seekbar);
        // A tap in the middle, with down and up at one point; the progress it sets is read back,
        // and only checked to lie between 700 and 1300.
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        int picked = bar.getProgress();
        assertTrue(picked > 700 && picked < 1300);
        // The bar's progress is in the player's unit, milliseconds, so the position must equal it
        // exactly.
        assertTrue(soon(() -> service.getMediaPlayer().getCurrentPosition() == picked));
        // While paused the stream position does not move, so no wait is needed.
        assertEquals(picked, service.getSongStreamPosition());
    }

    @Test
    public void queue() throws Exception {
        ListView list = openQueue();
        assertEquals("Evening Rain, Morning Light, City Lights, untagged tune", rows(list));
        // Before any tap, the first queued song is the current one and its row is marked.
        assertEquals(0, marked(list));

        playRow(list, 1, "Morning Light");
        assertTrue(Host.waitFor(() -> marked(list) == 1));

        // The playing row itself is dragged from 1 to 3, and the service's index follows it to 3.
        drag(list, 1, 3);
        assertQueue("Evening Rain, City Lights, untagged tune, Morning Light", 3);
        assertTrue(Host.waitFor(() -> "Evening Rain, City Lights, untagged tune, Morning Light".equals(rows(list))));

        // Removing a row before the playing one lowers the index from 3 to 2.
        swipe(list, 0);
        assertQueue("City Lights, untagged tune, Morning Light", 2);
        assertTrue(Host.waitFor(() -> "City Lights, untagged tune, Morning Light".equals(rows(list))));
        assertEquals("Morning Light", playing());

        View save = openSaveQueue();
        ((EditText) save.findViewById(R.id.dg_playlist_modify_edit)).setText("Road Trip");
        save.findViewById(R.id.dg_playlist_modify_save).performClick();
        // Saving closes the dialog; the playlist keeps the queue's order as it is now.
        assertTrue(Host.waitFor(() -> dialog("DialogNewPlaylist") == null));
        assertEquals("City Lights, untagged tune, Morning Light", playlist("Road Trip"));
    }

    @Test
    public void queueReorderKeepsThePlayingSong() throws Exception {
        ListView list = openQueue();
        playRow(list, 1, "Morning Light");

        // a song dragged from before the playing song to after it
        drag(list, 0, 2);
        // A song leaves the place before Morning Light, so its index drops from 1 to 0.
        assertQueue("Morning Light, City Lights, Evening Rain, untagged tune", 0);

        // a song dragged from after the playing song to before it
        drag(list, 3, 0);
        // A song lands before Morning Light, so its index rises from 0 to 1.
        assertQueue("untagged tune, Morning Light, City Lights, Evening Rain", 1);
        assertEquals("Morning Light", playing());
    }

    @Test
    public void queueRemovalKeepsThePlayingSongAndTheLastSong() throws Exception {
        ListView list = openQueue();
        playRow(list, 1, "Morning Light");

        // after the playing song
        swipe(list, 3);
        // Removing a song after the playing one leaves the index at 1.
        assertQueue("Evening Rain, Morning Light, City Lights", 1);

        // before the playing song
        swipe(list, 0);
        // Removing a song before it lowers the index from 1 to 0.
        assertQueue("Morning Light, City Lights", 0);
        assertEquals("Morning Light", playing());

        // the playing song, at the end of the queue: the first song plays
        playRow(list, 1, "City Lights");
        swipe(list, 1);
        assertTrue(soon(() -> service.isPlaying() && "Morning Light".equals(playing())));
        assertEquals("Morning Light", queued());

        // never the last song; the index stays on the one song left
        swipe(list, 0);
        // Removing the only song left is refused with a toast, and the queue is unchanged.
        assertTrue(soon(() -> ShadowToast.showedToast(main.getString(R.string.dg_player_queue_end_of_list))));
        assertTrue(soon(() -> "Morning Light".equals(rows(list))));
        assertQueue("Morning Light", 0);
    }

    @Test
    public void equalizer() throws Exception {
        start();
        View eq = openEqualizer();
        Spinner presets = eq.findViewById(R.id.dialog_eq_spinner);
        // Three presets; only the second and third are checked by name.
        assertEquals(3, presets.getAdapter().getCount());
        assertEquals("Rock", presets.getAdapter().getItem(1));
        assertEquals("Custom", presets.getAdapter().getItem(2));

        // One toggle switches the equalizer, bass boost and virtualizer together.
        eq.findViewById(R.id.dg_eq_toggle_on).performClick();
        assertTrue(Host.waitFor(() -> service.areEqualizerSettingsEnabled() && service.getEqualizer().getEnabled()
                && service.getBassBoost().getEnabled() && service.getVirtualizer().getEnabled()));

        presets.setSelection(1);
        assertTrue(Host.waitFor(() -> service.getEqualizer().getBandLevel((short) 0) == 500));
        // Band seek bars use the band number as view id and hold level + 1500, so negative levels
        // fit a non-negative bar: 500 shows as 2000.
        assertEquals(500 + 1500, ((SeekBar) eq.findViewById(0)).getProgress());

        // a band moved by the user makes the custom preset
        SeekBar band = eq.findViewById(2);
        // A tap at three quarters of the width lies above the middle, so the level is positive.
        touch(band, band.getWidth() * 3 / 4f, band.getHeight() / 2f, band.getWidth() * 3 / 4f, band.getHeight() / 2f);
        int level = band.getProgress() - 1500;
        assertTrue(level > 0);
        assertTrue(Host.waitFor(() -> presets.getSelectedItemPosition() == 2));
        // The custom preset starts from all zeros, not from Rock, so band 0 falls from 500 to 0.
        assertTrue(Host.waitFor(() -> service.getEqualizer().getBandLevel((short) 2) == level
                && service.getEqualizer().getBandLevel((short) 0) == 0));

        // the arcs, dragged to their top (the middle of their sweep)
        View bass = eq.findViewById(R.id.dg_eq_seekArc_bass);
        // The top of an arc is half its sweep: 500 of the 0 to 1000 strength range.
        touch(bass, bass.getWidth() / 2f, 0, bass.getWidth() / 2f, 0);
        assertEquals(500, service.getBassBoost().getRoundedStrength());
        assertEquals("500", ((TextView) eq.findViewById(R.id.dg_eq_txt_bass_progress)).getText().toString());
        View virtualizer = eq.findViewById(R.id.dg_eq_seekArc_virtualizer);
        touch(virtualizer, virtualizer.getWidth() / 2f, 0, virtualizer.getWidth() / 2f, 0);
        assertEquals(500, service.getVirtualizer().getRoundedStrength());

        // the custom preset is kept when the dialog closes and comes back after another preset
        eq.findViewById(R.id.dg_eq_close).performClick();
        assertTrue(Host.waitFor(() -> dialog("Equalizer") == null));
        // Five bands, with only the band moved by the user non-zero.
        assertArrayEquals(new short[]{0, 0, (short) level, 0, 0}, new PreferenceHandler(main).getCustomPreset());
        View again = openEqualizer();
        Spinner presetsAgain = again.findViewById(R.id.dialog_eq_spinner);
        // On reopening, Custom is selected again.
        assertEquals(2, presetsAgain.getSelectedItemPosition());
        presetsAgain.setSelection(1);
        assertTrue(Host.waitFor(() -> service.getEqualizer().getBandLevel((short) 2) == -100));
        presetsAgain.setSelection(2);
        assertTrue(Host.waitFor(() -> service.getEqualizer().getBandLevel((short) 2) == level));
        assertEquals(level + 1500, ((SeekBar) again.findViewById(2)).getProgress());

        // The same toggle switches all three off again.
        again.findViewById(R.id.dg_eq_toggle_on).performClick();
        assertTrue(Host.waitFor(() -> !service.areEqualizerSettingsEnabled() && !service.getEqualizer().getEnabled()
                && !service.getBassBoost().getEnabled() && !service.getVirtualizer().getEnabled()));
    }

    private void start() throws Exception {
        Host.boot(new File("src/test/resources/music"));
        main = Host.launch().get();
        service = main.getMusicService();
        // Every test needs a queue and a current song before it does anything.
        assertTrue(Host.waitFor(() -> service.getPlayingSongList() != null && service.getPlayingSong() != null));
    }

    private String playing() {
        return service.getPlayingSong() == null ? null : service.getPlayingSong().getTitle();
    }

    private static String title(Cursor row) {
        return row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment still found by its tag but no longer added counts as closed.
        return dialog == null || !dialog.isAdded() ? null : dialog.getView();
    }

    private View openEqualizer() {
        click(R.id.main_btn_equalizer);
        // A width above 0 means the dialog is laid out, so touch coordinates inside it mean
        // something.
        assertTrue(Host.waitFor(() -> dialog("Equalizer") != null && dialog("Equalizer").getWidth() > 0));
        return dialog("Equalizer");
    }

    private ListView openQueue() throws Exception {
        start();
        click(R.id.player_btn_playlist);
        // All four rows must exist as children, since the helpers address rows by child index.
        assertTrue(Host.waitFor(() -> dialog("Player Queue") != null
                && ((ListView) dialog("Player Queue").findViewById(R.id.dialog_playlist_listview)).getChildCount() == 4));
        return dialog("Player Queue").findViewById(R.id.dialog_playlist_listview);
    }

    private View openSaveQueue() {
        dialog("Player Queue").findViewById(R.id.dg_queue_layout_save).performClick();
        assertTrue(Host.waitFor(() -> dialog("DialogNewPlaylist") != null));
        return dialog("DialogNewPlaylist");
    }

    /**
     * Lets the device run until the condition holds, for at most 1 s of its clock: less than a song,
     * so that no song ending on its way can bring the state asserted.
     */
    private static boolean soon(BooleanSupplier condition) {
        // At most 100 steps of 10 ms, that is 1 s; the condition is checked once more after the
        // last step.
        for (int t = 0; t < 1000 && !condition.getAsBoolean(); t += 10) {
            Host.run(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * The titles of the service's queue.
     */
    private String queued() {
        List<String> titles = new ArrayList<>();
        for (Song song : new ArrayList<>(service.getPlayingSongList())) {
            titles.add(song.getTitle());
        }
        return String.join(", ", titles);
    }

    /**
     * Waits for the service's queue to hold these titles and to play at this index, then checks both.
     */
    private void assertQueue(String titles, int index) {
        // The result is ignored; the two asserts below report which part differs.
        soon(() -> titles.equals(queued()) && service.getSongIndex() == index);
        assertEquals(titles, queued());
        assertEquals(index, service.getSongIndex());
    }

    /**
     * The titles the queue dialog shows.
     */
    private static String rows(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read; openQueue has waited until all four exist.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_player_songs_title)).getText().toString());
        }
        return String.join(", ", titles);
    }

    /**
     * The position of the row marked as playing, -1 for none, -2 for more than one.
     */
    private static int marked(ListView list) {
        int found = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable background = list.getChildAt(i).getBackground();
            if (background != null && shadowOf(background).getCreatedFromResId() == R.drawable.post_border_playlist_item_marked) {
                // A second marked row gives -2, and -2 stays even if a third row is marked too.
                found = found == -1 ? list.getFirstVisiblePosition() + i : -2;
            }
        }
        return found;
    }

    /**
     * The titles of the playlist's songs, in their order.
     */
    private String playlist(String name) {
        List<String> titles = new ArrayList<>();
        String id = new PlaylistHandler(main).getPlaylistIdByName(name);
        for (Song song : new CursorHandler(main).getSongsByPlaylistId(Long.parseLong(id))) {
            titles.add(song.getTitle());
        }
        return String.join(", ", titles);
    }

    /**
     * Taps a song of the queue dialog, checks that it plays, then pauses it with the panel's button
     * so that the queue is edited while no song ends.
     */
    private void playRow(ListView list, int position, String title) {
        // getChildAt needs the child index: the position minus the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        assertTrue(soon(() -> service.isPlaying() && title.equals(playing())));
        // Songs last about 3 s; pausing keeps one from ending and changing the index during the
        // edits.
        click(R.id.player_btn_play_pause);
        assertTrue(soon(() -> !service.isPlaying()));
    }

    /**
     * Holds a row by its grip and drags it up or down to another row, letting go over that row's middle.
     */
    private static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View grip = row.findViewById(R.id.list_item_player_songs_draganddrop_touchview);
        // The drag starts on the grip's centre, since the row is held by its grip.
        float x = grip.getLeft() + grip.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Four moves per row plus two more; from 1 to 3 this is 10 moves of a quarter row, 2.5
        // rows in all.
        float step = Math.signum(to - from) * row.getHeight() / 4f;
        int steps = 4 * Math.abs(to - from) + 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            // Advances the device clock by the 20 ms between event times.
            Host.run(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * steps, MotionEvent.ACTION_UP, x, y + step * steps, 0));
        // The drop is taken as done once no row is hidden.
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        }));
    }

    /**
     * Swipes a row of the list to the right.
     */
    private static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // From a quarter of the width to the right edge, in one row's middle.
        touch(list, row.getWidth() / 4f, y, row.getWidth(), y);
    }

    /**
     * A finger put down at one point and lifted at another 100 ms later, moving on the way.
     */
    private static void touch(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Four moves at fifths of the way, 20 ms apart; from 400 to 50 in x: 330, 260, 190, 120,
        // then up at 50.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}

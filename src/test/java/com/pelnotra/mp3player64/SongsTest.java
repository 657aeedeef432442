/*
 * Drives the songs list and the song actions dialog on a Robolectric device that Host boots with
 * the four test songs, checking both the list on screen and the MediaStore rows behind it. Most
 * tests call launch, which boots, optionally writes preferences before start, launches
 * MainActivity and stores main and list for the helpers. A search, sort or filter change is
 * awaited by waiting until the list holds a different adapter object, and rows then reads the
 * chosen column from each row's Cursor. Actions are reached by long-pressing a row, and their
 * effects are read from MusicService, from the intents Robolectric records, or from the library
 * itself.
 */
package com.pelnotra.mp3player64;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The songs list, the song actions and "open with", through the app as
 * Host starts it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    /**
     * Set by launch and again by the relaunch in sortOrdersSavedAndApplied; every helper reads
     * from it.
     */
    private MainActivity main;
    /**
     * The songs ListView of main; its adapter returns a Cursor positioned on each row.
     */
    private ListView list;

    /**
     * Runs after every test so the next one boots a fresh device.
     */
    @After
    public void shutdown() {
        Host.shutdown();
    }

    @Test
    public void songsList() throws IOException {
        launch(null);
        // Titles come out in ascending order, and the counter shows the number of rows.
        assertEquals(Arrays.asList("City Lights", "Evening Rain", "Morning Light", "untagged tune"), rows(Media.TITLE));
        assertEquals("4", counter());

        // The search text is lowercase, yet both "Lights" songs match; the counter updates after
        // the list, hence its own wait.
        search("light");
        assertEquals(Arrays.asList("City Lights", "Morning Light"), rows(Media.TITLE));
        Host.waitFor(() -> "2".equals(counter()));
        assertEquals("2", counter());
        // An empty search restores all four rows before sorting.
        search("");

        // Button 1 is title descending, and the order is saved as an SQL ORDER BY clause.
        sort(R.id.dg_sort_btn_1);
        assertEquals(Media.TITLE + " COLLATE NOCASE DESC", new PreferenceHandler(main).getSQLSortOrder());
        assertEquals(Arrays.asList("untagged tune", "Morning Light", "Evening Rain", "City Lights"), rows(Media.TITLE));
    }

    @Test
    public void sortOrdersSavedAndApplied() throws IOException {
        launch(null);
        // Each row gives the column to read, then the expected values after tapping dg_sort_btn_i;
        // under NOCASE "<unknown>" sorts before letters, since '<' comes before 'A'. Ties such as
        // the two Alpha Band songs hold either way because only the column is compared.
        String[][] orders = {
                {Media.TITLE, "City Lights", "Evening Rain", "Morning Light", "untagged tune"},
                {Media.TITLE, "untagged tune", "Morning Light", "Evening Rain", "City Lights"},
                {Media.ARTIST, "<unknown>", "Alpha Band", "Alpha Band", "Beta Singer"},
                {Media.ARTIST, "Beta Singer", "Alpha Band", "Alpha Band", "<unknown>"},
                {Media.ALBUM, "<unknown>", "First Album", "First Album", "Second Album"},
                {Media.ALBUM, "Second Album", "First Album", "First Album", "<unknown>"},
                {Media.DURATION, "1", "2", "2", "3"},
                {Media.DURATION, "3", "2", "2", "1"}};
        for (int i = 0; i < orders.length; i++) {
            // Button ids are looked up by name, so the buttons dg_sort_btn_0 to dg_sort_btn_7 must
            // exist in this order.
            sort(main.getResources().getIdentifier("dg_sort_btn_" + i, "id", main.getPackageName()));
            List<String> expected = Arrays.asList(orders[i]).subList(1, 5);
            String column = orders[i][0];
            // Durations are compared in whole seconds, so a 2,400 ms track reads as "2".
            Host.waitFor(() -> expected.equals(seconds(column, rows(column))));
            assertEquals("order " + i, expected, seconds(column, rows(column)));
            // An even index means ASC and an odd one DESC, each with the column and NOCASE.
            assertEquals(column + " COLLATE NOCASE " + (i % 2 == 0 ? "ASC" : "DESC"),
                    new PreferenceHandler(main).getSQLSortOrder());
        }
        // the saved order is the one the list has at the next start
        Host.shutdown();
        // The relaunch uses the last order saved, duration descending.
        main = Host.launch().get();
        list = main.findViewById(R.id.fragment_songs_listview);
        Host.waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("3", "2", "2", "1"), seconds(Media.DURATION, rows(Media.DURATION)));
    }

    @Test
    public void searchMatchesTitleAlbumAndArtist() throws IOException {
        launch(null);
        // The first row's cursor is kept to show that the search closes the cursor it replaces.
        Cursor shown = (Cursor) list.getAdapter().getItem(0);
        // Search also matches albums: "second" hits only "Second Album", whose song is "City
        // Lights".
        search("second");
        assertEquals(Arrays.asList("City Lights"), rows(Media.TITLE));
        // the cursor the search replaced is closed
        assertTrue(shown.isClosed());
        // It matches artists too: "alpha" finds both Alpha Band songs.
        search("alpha");
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), rows(Media.TITLE));
        // With no match, the counter shows the empty-list text instead of "0".
        search("nothing like this");
        Host.waitFor(() -> main.getString(R.string.fm_songs_empty_list).equals(counter()));
        assertEquals(main.getString(R.string.fm_songs_empty_list), counter());
    }

    @Test
    public void hideUnknownAndHideShortFilters() throws IOException {
        // The preference is written before launch, so the first query already hides the
        // unknown-artist song.
        launch(preferences -> preferences.saveSqlFilterHideUnknown(true));
        assertEquals(Arrays.asList("City Lights", "Evening Rain", "Morning Light"), rows(Media.TITLE));
        assertEquals("3", counter());

        // as the settings dialog does: hide tracks shorter than 2 s (the untagged tune), then tell the list
        PreferenceHandler preferences = new PreferenceHandler(main);
        preferences.saveSqlFilterHideUnknown(false);
        preferences.saveSqlFilterHideSmallTracks(true);
        preferences.saveSqlFilterHideSmallTracksLowerAs(2 * 1000);
        // Compared by identity: the broadcast leads to a new adapter, and the wait ends once it is
        // in place.
        Object before = list.getAdapter();
        main.sendBroadcast(new Intent("requerySongListCursor"));
        Host.waitFor(() -> list.getAdapter() != before);
        assertEquals(Arrays.asList("City Lights", "Evening Rain", "Morning Light"), rows(Media.TITLE));
    }

    @Test
    public void songActions() throws IOException {
        launch(null);
        MusicService service = main.getMusicService();
        // Baseline queue length, read once the service has a list.
        Host.waitFor(() -> service.getPlayingSongList() != null);
        int queued = service.getPlayingSongList().size();

        // Add to queue appends at the end, so the new song sits at the old length.
        actions("City Lights").findViewById(R.id.dg_action_add_to_queue).performClick();
        Host.waitFor(() -> service.getPlayingSongList().size() == queued + 1);
        assertEquals(queued + 1, service.getPlayingSongList().size());
        assertEquals("City Lights", service.getPlayingSongList().get(queued).getTitle());
    }

    @Test
    public void queueActionsLeaveTheLibrarySongListAlone() throws IOException {
        launch(null);
        MusicService service = main.getMusicService();
        Host.waitFor(() -> service.getPlayingSong() != null);
        actions("City Lights").findViewById(R.id.dg_action_add_to_queue).performClick();
        actions("Morning Light").findViewById(R.id.dg_action_play).performClick();
        // Four songs plus the queued one plus the play-next one make six in the playing list,
        // while the user song list still equals the library's songs.
        Host.waitFor(() -> service.getPlayingSongList().size() == 6);
        assertEquals(6, service.getPlayingSongList().size());
        assertEquals(titles(new CursorHandler(main).getLibrarySongs()), titles(service.getUserSongList()));
    }

    @Test
    public void panelMenuActsOnThePlayingSong() throws IOException {
        launch(null);
        MusicService service = main.getMusicService();
        Host.waitFor(() -> service.getPlayingSong() != null);
        String playing = service.getPlayingSong().getTitle();
        int queued = service.getPlayingSongList().size();
        // The player panel's menu opens the dialog tagged "Actions" for the song now playing;
        // adding it to the queue appends it once more at the end.
        main.findViewById(R.id.player_panel_layout_menu).performClick();
        dialog("Actions").getView().findViewById(R.id.dg_action_add_to_queue).performClick();
        assertEquals(queued + 1, service.getPlayingSongList().size());
        assertEquals(playing, service.getPlayingSongList().get(queued).getTitle());
    }

    @Test
    public void playNextAndAddToPlaylist() throws IOException {
        launch(null);
        MusicService service = main.getMusicService();
        Host.waitFor(() -> service.getPlayingSong() != null);
        int index = (int) service.getSongIndex();
        // From the songs list, play puts the song right after the current index instead of
        // replacing the list.
        actions("Morning Light").findViewById(R.id.dg_action_play).performClick();
        Host.waitFor(() -> "Morning Light".equals(service.getPlayingSongList().get(index + 1).getTitle()));
        assertEquals("Morning Light", service.getPlayingSongList().get(index + 1).getTitle());

        PlaylistHandler playlists = new PlaylistHandler(main);
        // Exactly one playlist exists, so the add-to-playlist grid must show one tile, which is
        // tapped at position 0.
        assertTrue(playlists.createNewPlaylist("Mix"));
        actions("Morning Light").findViewById(R.id.dg_action_add_to_playlist).performClick();
        GridView grid = dialog("DialogAddToPlaylist").getView().findViewById(R.id.dg_playlist_add_song_grid);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // The library must then hold "Morning Light" as the only member of "Mix".
        List<Song> members = new CursorHandler(main).getSongsByPlaylistId(
                Long.parseLong(playlists.getPlaylistIdByName("Mix")));
        assertEquals(1, members.size());
        assertEquals("Morning Light", members.get(0).getTitle());
    }

    @Test
    public void goToAlbumAndArtist() throws IOException {
        launch(null);
        actions("Evening Rain").findViewById(R.id.dg_action_album).performClick();
        assertEquals("First Album", text(dialog("DialogAlbum").getView(), R.id.dg_album_name));
        // The album dialog is dismissed before the artist action is reached through a new actions
        // dialog.
        dialog("DialogAlbum").dismiss();

        actions("City Lights").findViewById(R.id.dg_action_artist).performClick();
        assertEquals("Beta Singer", text(dialog("DialogArtist").getView(), R.id.dg_artist_name));
    }

    @Test
    public void setAsRingtone() throws IOException {
        launch(null);
        // without the right to change settings the app asks for it
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With write-settings denied, the action only starts the system settings screen for this
        // package and leaves IS_RINGTONE at "0".
        actions("Evening Rain").findViewById(R.id.dg_action_ringtone).performClick();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals(Uri.parse("package:" + main.getPackageName()), asked.getData());
        assertEquals("0", column("Evening Rain", Media.IS_RINGTONE));

        // Once allowed, the same action marks the song as a ringtone and makes the default
        // ringtone its content URI, the external audio URI plus its _ID.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        actions("Evening Rain").findViewById(R.id.dg_action_ringtone).performClick();
        assertEquals("1", column("Evening Rain", Media.IS_RINGTONE));
        assertEquals(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, column("Evening Rain", Media._ID)),
                RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
        assertEquals(main.getString(R.string.dg_actions_ringtone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youTubeSearchAndShare() throws IOException {
        launch(null);
        // The search intent targets the YouTube app package, with "artist - title" as the query.
        actions("Morning Light").findViewById(R.id.dg_action_youtube).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("Alpha Band - Morning Light", search.getStringExtra("query"));

        // Share wraps an ACTION_SEND of type audio/mpeg in a chooser; the stream is the song's
        // file URI on the device.
        actions("Morning Light").findViewById(R.id.dg_action_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mpeg", share.getType());
        assertEquals(Uri.fromFile(Host.onDevice("Alpha Band - Morning Light.mp3")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openWith() throws IOException {
        Host.boot(new File("src/test/resources/music"));
        // Host.open starts the app with the file; the library already holds it, so it plays as
        // "City Lights".
        Host.open(Host.onDevice("Beta Singer - City Lights.mp3"));
        MusicService service = Host.service();
        Host.waitFor(() -> service.isPlaying());
        assertTrue(service.isPlaying());
        assertEquals("City Lights", service.getPlayingSong().getTitle());
    }

    @Test
    public void openWithAFileTheLibraryDoesNotHold() throws IOException {
        Host.boot(new File("src/test/resources/music"));
        // Copied into the device folder without a scan, so the library has no row for it.
        File other = new File(Host.onDevice(""), "not scanned.mp3");
        Files.copy(Host.onDevice("untagged tune.mp3").toPath(), other.toPath());
        MainActivity opened = Host.open(other).get();
        assertEquals("File can not be played", ShadowToast.getTextOfLatestToast());
        // A second after the toast, still nothing plays.
        Host.run(1000);
        assertFalse(opened.getMusicService().isPlaying());
    }

    /**
     * Boots the device, applies the settings, starts the app and waits for the songs list.
     */
    private void launch(Consumer<PreferenceHandler> settings) throws IOException {
        // The settings callback runs after boot but before launch, so the first query already uses
        // them.
        Host.boot(new File("src/test/resources/music"));
        if (settings != null) {
            settings.accept(new PreferenceHandler(RuntimeEnvironment.getApplication()));
        }
        main = Host.launch().get();
        list = main.findViewById(R.id.fragment_songs_listview);
        // Waits until the list has an adapter and the counter is filled; the result is not
        // asserted, so a timeout shows only in later asserts.
        Host.waitFor(() -> list.getAdapter() != null && !counter().isEmpty());
    }

    private String counter() {
        // The counter is looked up from the content root, so it is found wherever the songs
        // fragment placed it.
        return text(main.findViewById(android.R.id.content), R.id.fragment_songs_counter);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The given column of every row the songs list shows.
     */
    private List<String> rows(String column) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter reads as empty; each item is a Cursor at that row, and
        // getColumnIndexOrThrow throws if the column is absent.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            rows.add(row.getString(row.getColumnIndexOrThrow(column)));
        }
        return rows;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Durations in whole seconds (other columns as they are).
     */
    private static List<String> seconds(String column, List<String> values) {
        if (!Media.DURATION.equals(column)) {
            return values;
        }
        List<String> seconds = new ArrayList<>();
        for (String value : values) {
            // Values are rounded to the nearest second: 1,499 ms gives "1" and 1,500 ms gives "2".
            seconds.add(String.valueOf(Math.round(Integer.parseInt(value) / 1000.0)));
        }
        return seconds;
    }

    private void search(String text) {
        // Captured before typing so the wait ends only when the search has swapped in a new
        // adapter.
        Object before = list.getAdapter();
        ((EditText) main.findViewById(R.id.fragment_songs_search)).setText(text);
        Host.waitFor(() -> list.getAdapter() != before);
    }

    /**
     * Opens the sort dialog, taps the given order and saves.
     */
    private void sort(int button) {
        main.findViewById(R.id.fragment_songs_more).performClick();
        // The sort dialog is a plain Dialog, taken from ShadowDialog as the latest shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // Captured after choosing but before saving, since saving is what requeries the list.
        Object before = list.getAdapter();
        dialog.findViewById(R.id.dg_sort_btn_save).performClick();
        Host.waitFor(() -> list.getAdapter() != before);
    }

    /**
     * Long-presses the song with the given title in the songs list; the song actions dialog's view.
     */
    private View actions(String title) {
        // Waits for any earlier actions dialog to close, so dialog() below returns the new one and
        // not a stale fragment.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogActions") == null);
        // The title's position among the shown rows; the title must be on screen.
        int position = rows(Media.TITLE).indexOf(title);
        // The long-click listener is called directly with the row's id, since no row view is
        // needed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        return dialog("DialogActions").getView();
    }

    /**
     * The user's answer on the "modify system settings" screen.
     */
    private void writeSettings(int mode) {
        // Sets the app-op for this app's uid and package, which decides the ringtone action's path
        // in setAsRingtone.
        shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), main.getPackageName(), mode);
    }

    private DialogFragment dialog(String tag) {
        // The wait's result is ignored; assertNotNull names the tag if the fragment never
        // appeared.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /**
     * A column of the song with the given title, as the media library holds it.
     */
    private String column(String title, String column) {
        // Asks the library directly, bypassing the app; the first matching row is read as a
        // string, and the finally block closes the cursor even if reading throws.
        Cursor cursor = main.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{column},
                Media.TITLE + " = ?", new String[]{title}, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}

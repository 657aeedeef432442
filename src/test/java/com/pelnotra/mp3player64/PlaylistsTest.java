/*
 * Drives the app's Playlists tab under Robolectric on a device that Host boots with the test music
 * folder, and checks the results both on screen and in the MediaStore playlist tables. Each test
 * boots the device, seeds a playlist through PlaylistHandler or opens the tab, taps views as a
 * user would, and waits with Host.waitFor for asynchronous updates before asserting. Small readers
 * turn the grid, a dialog's member list, the library's playlist names and song ids into plain
 * lists, so whole orders can be compared at once. The main field is set only by openPlaylistsTab,
 * so helpers that read it need that call first, and Host.shutdown runs after every test.
 */
package com.pelnotra.mp3player64;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PlaylistHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.mediastore.MediaScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Playlists tab: the grid, new playlists, the playlist dialog, Recently played and Last
 * added; and PlaylistHandler's rules against the media library.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Folder of test songs handed to Host.boot; the tests rely on the titles its scan yields, such
     * as "Morning Light", "City Lights", "Evening Rain" and "untagged tune".
     */
    private static final File MUSIC = new File("src/test/resources/music");
    /**
     * Members of the seeded "Road Trip" playlist in the order they are added; asserts compare
     * against this exact order, so the dialog and the library must keep insertion order.
     */
    private static final List<String> ROAD_TRIP = Arrays.asList("Morning Light", "City Lights", "untagged tune");

    /**
     * The activity the latest openPlaylistsTab launched; it is null until then, so grid, dialog,
     * openPlaylist and newPlaylist must only run after that call.
     */
    private MainActivity main;

    /**
     * Runs after every test, passing or failing, so the next test boots a fresh device.
     */
    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void newPlaylistRefusesEmptyAndDuplicateNames() throws Exception {
        Host.boot(MUSIC);
        openPlaylistsTab();
        // A freshly booted library has no playlists, so the grid starts empty.
        assertEquals(Collections.emptyList(), grid());

        // An empty name is refused with a toast and the dialog stays open, so the next newPlaylist
        // call reuses it instead of tapping the add field again.
        newPlaylist("");
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        newPlaylist("Road Trip");
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        // The grid refills asynchronously, hence the wait; once a name is accepted the
        // new-playlist dialog must be gone.
        assertTrue(Host.waitFor(() -> grid().equals(Arrays.asList("Road Trip"))));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogNewPlaylist"));

        // The same name again is refused, and the library still holds a single playlist, not two
        // rows with the same name.
        newPlaylist("Road Trip");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Road Trip"), libraryPlaylists());
    }

    @Test
    public void playlistDialogQueuesPlaysAndPlaysASong() throws Exception {
        Host.boot(MUSIC);
        // Seeded straight through PlaylistHandler before launch, so the grid shows it at position
        // 0 when the tab opens.
        addPlaylist("Road Trip", ROAD_TRIP);
        openPlaylistsTab();
        View dialog = openPlaylist(0);
        assertEquals("Road Trip", text(dialog, R.id.dg_playlist_ov_name));
        assertEquals("3 Songs", text(dialog, R.id.dg_playlist_ov_num_songs));
        assertEquals(ROAD_TRIP, rows(members(dialog)));

        MusicService service = main.getMusicService();
        // The service builds its playing list after it starts; the length is read only once the
        // list exists, as the baseline that the queue tap extends.
        assertTrue(Host.waitFor(() -> service.getPlayingSongList() != null));
        int queued = service.getPlayingSongList().size();
        // Queue appends: with a baseline of n songs, the three playlist songs must take positions
        // n to n+2, in playlist order.
        dialog.findViewById(R.id.dg_playlist_queue).performClick();
        List<Song> queue = service.getPlayingSongList();
        assertEquals(ROAD_TRIP, titles(queue.subList(queued, queue.size())));
        assertEquals(queued + 3, queue.size());

        // Play replaces the playing list with the playlist and starts at its first song.
        dialog.findViewById(R.id.dg_playlist_play).performClick();
        assertTrue(Host.waitFor(() -> service.isPlaying() && "Morning Light".equals(service.getPlayingSong().getTitle())));
        assertEquals(ROAD_TRIP, titles(service.getPlayingSongList()));

        // Tapping a member opens the song actions dialog; its play action starts that song within
        // the playlist, so the index is 1, the position of "City Lights".
        click(members(dialog), 1);
        dialog("DialogAddToPlaylist").getView().findViewById(R.id.dg_action_play).performClick();
        assertTrue(Host.waitFor(() -> service.isPlaying() && "City Lights".equals(service.getPlayingSong().getTitle())));
        assertEquals(ROAD_TRIP, titles(service.getPlayingSongList()));
        assertEquals(1, service.getSongIndex());
    }

    @Test
    public void playlistDialogRenamesRemovesASongAndDeletes() throws Exception {
        Host.boot(MUSIC);
        // The playlist id is kept so members can later be read straight from the library.
        long id = addPlaylist("Road Trip", ROAD_TRIP);
        openPlaylistsTab();
        View dialog = openPlaylist(0);

        // Renaming is committed by the keyboard's Done action rather than a button; both the grid
        // and the library must then show the new name.
        EditText name = dialog.findViewById(R.id.dg_playlist_ov_name);
        name.setText("Night Drive");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Host.waitFor(() -> grid().equals(Arrays.asList("Night Drive"))));
        assertEquals(Arrays.asList("Night Drive"), libraryPlaylists());

        // Flinging row 0 removes "Morning Light"; the count label, the list and the library must
        // all drop to the two remaining songs.
        members(dialog).fling(0);
        assertTrue(Host.waitFor(() -> "2 Songs".equals(text(dialog, R.id.dg_playlist_ov_num_songs))));
        assertEquals(Arrays.asList("City Lights", "untagged tune"), rows(members(dialog)));
        assertEquals(Arrays.asList("City Lights", "untagged tune"), titles(new CursorHandler(main).getSongsByPlaylistId(id)));

        // three drags in a row, their writes overlapping (the library is busy): the playlist keeps the last order
        ArrayAdapter<Song> order = ReflectionHelpers.getField(dialog("DialogPlaylist"), "listAdapterMembers");
        // The listener the drag handler calls after a drop is read by reflection, so a move can be
        // reported without simulating touch events.
        OnItemMovedListener moved = ReflectionHelpers.getField(
                ReflectionHelpers.getField(members(dialog), "mDragAndDropHandler"), "mOnItemMovedListener");
        // Holds a transaction open on the library until all three moves are reported; the finally
        // block ends it even if a move throws, so the library is not left busy.
        Host.library().beginTransaction();
        try {
            // Each pass swaps the adapter's first two rows and reports the move, alternating 0→1
            // and 1→0: ["City Lights", "untagged tune"] is reversed, restored, then reversed
            // again, so the final order starts with "untagged tune".
            for (int i = 0; i < 3; i++) {
                order.swapItems(0, 1);
                moved.onItemMoved(i % 2, 1 - i % 2);
            }
        } finally {
            Host.library().endTransaction();
        }
        // The list shows the final order at once, while the library must catch up to it, hence the
        // wait on the next check.
        assertEquals(Arrays.asList("untagged tune", "City Lights"), rows(members(dialog)));
        assertTrue(Host.waitFor(() -> titles(new CursorHandler(main).getSongsByPlaylistId(id))
                .equals(Arrays.asList("untagged tune", "City Lights"))));
        // Lets 200 ms more pass and checks again, so a write from an earlier move that lands late
        // cannot have replaced the final order.
        Host.run(200);
        assertEquals(Arrays.asList("untagged tune", "City Lights"), titles(new CursorHandler(main).getSongsByPlaylistId(id)));

        // Delete asks for confirmation; only the alert's positive button removes the playlist,
        // closes the dialog and names it in the toast by its renamed title.
        dialog.findViewById(R.id.dg_playlist_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogPlaylist") == null));
        assertEquals(Collections.emptyList(), libraryPlaylists());
        // The failure message includes what the grid still shows, since the grid updates
        // asynchronously after the library.
        assertTrue("the grid still shows " + grid(), Host.waitFor(() -> grid().isEmpty()));
        assertEquals("Deleted Playlist: Night Drive", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentlyPlayedAndLastAdded() throws Exception {
        Host.boot(MUSIC);
        // A copy of the untagged file under a new name, dated a minute in the future so it is the
        // newest file on the device and heads Last added.
        File late = Host.onDevice("late tune.mp3");
        Files.copy(new File(MUSIC, "untagged tune.mp3").toPath(), late.toPath());
        late.setLastModified(System.currentTimeMillis() + 60000);
        // Rescans the whole device folder so the copy enters the library as a fifth song.
        MediaScanner.scan(RuntimeEnvironment.getApplication(), Host.onDevice(""));
        openPlaylistsTab();

        main.findViewById(R.id.fragment_playlist_layout_last_added).performClick();
        View lastAdded = dialog("DialogPlaylist").getView();
        assertEquals("Last added", text(lastAdded, R.id.dg_playlist_ov_name));
        // Last added lists every song: the four from the folder plus the copy.
        assertEquals("5 Songs", text(lastAdded, R.id.dg_playlist_ov_num_songs));
        List<String> added = rows(members(lastAdded));
        assertEquals("late tune", added.get(0));
        MusicService service = main.getMusicService();
        // Plays the first two Last added songs in turn through their actions dialog; each must be
        // playing before the next tap, so both count as played.
        for (int i = 0; i < 2; i++) {
            click(members(lastAdded), i);
            dialog("DialogAddToPlaylist").getView().findViewById(R.id.dg_action_play).performClick();
            String title = added.get(i);
            assertTrue(Host.waitFor(() -> service.isPlaying() && title.equals(service.getPlayingSong().getTitle())));
        }
        // Back closes the dialog; the wait ensures dialog() below finds the new Recently played
        // dialog and not this one under the same tag.
        lastAdded.findViewById(R.id.dg_playlist_back).performClick();
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogPlaylist") == null));

        main.findViewById(R.id.fragment_playlist_layout_recently).performClick();
        View recently = dialog("DialogPlaylist").getView();
        assertEquals("Recently played", text(recently, R.id.dg_playlist_ov_name));
        assertEquals("2 Songs", text(recently, R.id.dg_playlist_ov_num_songs));
        // Newest first: the second song played, then "late tune", which was played first.
        assertEquals(Arrays.asList(added.get(1), "late tune"), rows(members(recently)));
    }

    /**
     * A name is checked as it is saved: trimmed, so blanks are no name and "Road Trip " is "Road Trip".
     */
    @Test
    public void newPlaylistChecksTheTrimmedName() throws Exception {
        Host.boot(MUSIC);
        openPlaylistsTab();
        newPlaylist("Road Trip");
        assertTrue(Host.waitFor(() -> grid().equals(Arrays.asList("Road Trip"))));

        // The trailing blank makes this the same name as the saved one once trimmed, so it is
        // refused as a duplicate.
        newPlaylist("Road Trip ");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        // Only blanks trims to nothing, so it gets the empty-name toast, and the library keeps its
        // one playlist.
        newPlaylist("   ");
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Road Trip"), libraryPlaylists());
    }

    @Test
    public void playlistHandlerKeepsPlaylistsInTheLibrary() throws Exception {
        Host.boot(MUSIC);
        Context app = RuntimeEnvironment.getApplication();
        PlaylistHandler handler = new PlaylistHandler(app);
        CursorHandler library = new CursorHandler(app);

        // Existence is an exact name match, so a prefix such as "Road" is not found.
        assertFalse(handler.checkIfPlaylistExists("Road Trip"));
        assertTrue(handler.createNewPlaylist("Road Trip"));
        assertTrue(handler.checkIfPlaylistExists("Road Trip"));
        assertFalse(handler.checkIfPlaylistExists("Road"));
        // The handler returns the id as a string; it is parsed once and then passed as a number or
        // in string form, as each method takes it.
        long id = Long.parseLong(handler.getPlaylistIdByName("Road Trip"));

        for (String title : ROAD_TRIP) {
            assertTrue(handler.addSongToPlaylist(id, audioId(title)));
        }
        assertEquals(ROAD_TRIP, titles(library.getSongsByPlaylistId(id)));
        // Removing a member leaves the others in order, and a song added afterwards goes to the
        // end.
        assertTrue(handler.deleteMemberFromInternalPlaylist(id, audioId("City Lights")));
        assertTrue(handler.addSongToPlaylist(id, audioId("Evening Rain")));
        assertEquals(Arrays.asList("Morning Light", "untagged tune", "Evening Rain"),
                titles(library.getSongsByPlaylistId(id)));

        // The new name comes first and the id, as a string, second; the id stays the same after
        // the rename.
        assertTrue(handler.renamePlaylist("Night Drive", String.valueOf(id)));
        assertFalse(handler.checkIfPlaylistExists("Road Trip"));
        assertEquals(String.valueOf(id), handler.getPlaylistIdByName("Night Drive"));

        // After deletion the name is gone, and reading members by the old id yields an empty list
        // rather than an error.
        assertTrue(handler.deletePlayList(String.valueOf(id)));
        assertFalse(handler.checkIfPlaylistExists("Night Drive"));
        assertEquals(Collections.emptyList(), titles(library.getSongsByPlaylistId(id)));
    }

    /**
     * Launches a new activity into main and taps the drawer's item at position 2; the fragment
     * tagged "FragmentPlaylists" must be visible before the caller goes on.
     */
    private void openPlaylistsTab() {
        main = Host.launch().get();
        ((AbsListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FragmentPlaylists").isVisible()));
    }

    /**
     * Taps "new playlist", types the name and taps save.
     */
    private void newPlaylist(String name) {
        // After a refused name the dialog stays open, so the add field is tapped only when no such
        // dialog is shown.
        if (main.getSupportFragmentManager().findFragmentByTag("DialogNewPlaylist") == null) {
            main.findViewById(R.id.fragment_playlist_add_field).performClick();
        }
        View dialog = dialog("DialogNewPlaylist").getView();
        // Toasts are counted before saving so the wait below ends only on the toast this save
        // produces, not on an earlier one with the same text.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) dialog.findViewById(R.id.dg_playlist_modify_edit)).setText(name);
        dialog.findViewById(R.id.dg_playlist_modify_save).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts));
    }

    /**
     * Taps a playlist of the grid and returns its dialog's view.
     */
    private View openPlaylist(int position) {
        // The grid fills asynchronously; waiting for more rows than position keeps the tap from
        // landing on an empty grid.
        assertTrue(Host.waitFor(() -> grid().size() > position));
        click(main.findViewById(R.id.fragment_playlist_grid), position);
        return dialog("DialogPlaylist").getView();
    }

    private DialogFragment dialog(String tag) {
        // Fails with the tag in the message if the fragment never appears.
        assertTrue(tag + " not shown",
                Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static DynamicListView members(View dialog) {
        return dialog.findViewById(R.id.dialog_playlist_members_listview);
    }

    private static void click(AbsListView list, int position) {
        // Builds the row's view from the adapter and hands it to performItemClick, so listeners
        // that read the clicked view get one; position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The names the Playlists grid shows.
     */
    private List<String> grid() {
        AbsListView grid = main.findViewById(R.id.fragment_playlist_grid);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        // A grid with no adapter yet reads as an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(text(adapter.getView(i, null, grid), R.id.grid_item_playlist_name));
        }
        return names;
    }

    /**
     * The song titles a playlist dialog's list shows.
     */
    private static List<String> rows(AbsListView list) {
        List<String> titles = new ArrayList<>();
        // Each row is inflated fresh from the adapter and its title read from the text view, so
        // the result is what the user would see rather than the Song objects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.list_item_player_songs_title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    private static List<String> libraryPlaylists() {
        List<String> names = new ArrayList<>();
        // Reads names directly from MediaStore's external playlist table, bypassing the app, to
        // show what the library really holds.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME)));
        }
        cursor.close();
        return names;
    }

    private static int audioId(String title) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Returns the _ID of the first song whose title matches exactly; the title must exist,
        // since the first row is read without checking that there is one.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.TITLE + " =?", new String[]{title}, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * Puts a playlist with these songs in the library, as the app's PlaylistHandler does.
     */
    private static long addPlaylist(String name, List<String> titles) {
        // Takes the app's steps: create the playlist, look up its id by name, then add each song
        // by its library id in list order; the id is returned for later library reads.
        PlaylistHandler handler = new PlaylistHandler(RuntimeEnvironment.getApplication());
        handler.createNewPlaylist(name);
        long id = Long.parseLong(handler.getPlaylistIdByName(name));
        for (String title : titles) {
            handler.addSongToPlaylist(id, audioId(title));
        }
        return id;
    }
}

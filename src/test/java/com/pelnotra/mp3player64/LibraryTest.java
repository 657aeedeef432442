/*
 * Drives the app through Host the way a user would. Each test boots a device with the music
 * fixture folder, launches the main activity, opens a drawer tab, taps rows and dialog buttons,
 * and then checks what the MusicService's queue, the playlists or the media library hold. The
 * helpers find dialogs by fragment tag, wait until lists show rows, and run the device clock 50 ms
 * after each tap so that posted work and started intents reach the service. libraryQueries skips
 * the screens and calls CursorHandler directly, changing library columns through the content
 * resolver.
 */
package com.pelnotra.mp3player64;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PlaylistHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.handlers.TagHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.ListType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The library's jobs: albums, artists and genres, each from its tab through its dialogs, and
 * the media library queries they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The activity of the running test, set from Host.launch; tab, dialog and shown read the
     * drawer and the fragments through it, so it must be set before they are called.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void albums() throws Exception {
        Host.boot(new File("src/test/resources/music"));
        Host.lastFm(new File("src/test/resources/lastfm"));
        new PreferenceHandler(RuntimeEnvironment.getApplication()).saveSettingsAutoDownloadAlbumArt(true);
        PlaylistHandler playlists = new PlaylistHandler(RuntimeEnvironment.getApplication());
        playlists.createNewPlaylist("Mix");
        // The id comes back as text. Mix is the only playlist created here, and it is tapped as
        // row 0 of the add-to-playlist grid.
        long mix = Long.parseLong(playlists.getPlaylistIdByName("Mix"));
        main = Host.launch().get();
        MusicService service = main.getMusicService();

        // Drawer row 1 is the albums tab. Its grid lists "<unknown>" first, so row 1 below is
        // First Album.
        AdapterView<?> grid = tab(1, R.id.fragment_album_grid);
        assertEquals(Arrays.asList("<unknown>", "First Album", "Second Album"), texts(grid, R.id.grid_item_album_name));
        // play album tapped while the dialog still fills its list (the library is busy): no crash
        Host.library().beginTransaction();
        try {
            tap(grid, 1);
            dialog("DialogAlbum").findViewById(R.id.dg_album_play).performClick();
        } finally {
            Host.library().endTransaction();
        }
        View album = dialog("DialogAlbum");
        assertEquals("Alpha Band", text(album, R.id.dg_album_artist));
        AdapterView<?> songs = list(album, R.id.dg_album_listview);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), texts(songs, R.id.list_item_dialog_songs_title));
        ImageView cover = album.findViewById(R.id.dg_album_bmp);
        // The cover loads off the main thread, so this lets the device run (up to 10 s of its
        // clock) until a drawable is set. The name in the path is URL-encoded and its dot is
        // escaped, because showsLastFm matches the path as a regex.
        Host.waitFor(() -> cover.getDrawable() != null);
        assertTrue(showsLastFm(cover, "albums/Alpha%20Band/First%20Album\\.png"));

        // each song's menu: play, queue, add to playlist, edit
        menu(songs, 1, 0);
        Host.waitFor(() -> service.isPlaying() && "Morning Light".equals(service.getPlayingSong().getTitle()));
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(service.getPlayingSongList()));
        // Row 0, button 1 (queue): Evening Rain is appended after the two album songs, giving
        // three entries.
        menu(songs, 0, 1);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light", "Evening Rain"), titles(service.getPlayingSongList()));
        // Row 1, button 2 opens the playlist picker; tapping its row 0 puts Morning Light into
        // Mix.
        menu(songs, 1, 2);
        tap(list(dialog("DialogAddToPlaylist"), R.id.dg_playlist_add_song_grid), 0);
        assertEquals(Arrays.asList("Morning Light"), titles(new CursorHandler(main).getSongsByPlaylistId(mix)));
        // Button 3 opens the tag editor on the row's song. Dismissing it keeps it from lingering
        // over the album dialog for the steps that follow.
        menu(songs, 0, 3);
        assertEquals("Evening Rain", text(dialog("DialogTagEditor"), R.id.dg_song_ov_title));
        shown("DialogTagEditor").dismiss();

        // play album, queue album
        album.findViewById(R.id.dg_album_play).performClick();
        // Play replaces the three-song queue with the album's two songs and starts at the first;
        // queue then appends the album again, 2 + 2 = 4.
        Host.waitFor(() -> service.getPlayingSongList().size() == 2 && service.isPlaying());
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(service.getPlayingSongList()));
        assertEquals("Evening Rain", service.getPlayingSong().getTitle());
        album.findViewById(R.id.dg_album_queue).performClick();
        Host.waitFor(() -> service.getPlayingSongList().size() == 4);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light", "Evening Rain", "Morning Light"),
                titles(service.getPlayingSongList()));

        // album actions: add the album to a playlist, go to the artist
        album.findViewById(R.id.dg_album_actions).performClick();
        // The action tapped here leads on to the playlist picker. The album's two songs are
        // appended after the Morning Light added earlier, so Mix holds 1 + 2 = 3 songs.
        dialog("AlbumActions").findViewById(R.id.dg_action_album_download_cover).performClick();
        tap(list(dialog("DialogAddToPlaylist"), R.id.dg_playlist_add_song_grid), 0);
        Host.waitFor(() -> new CursorHandler(main).getSongsByPlaylistId(mix).size() == 3);
        assertEquals(Arrays.asList("Morning Light", "Evening Rain", "Morning Light"),
                titles(new CursorHandler(main).getSongsByPlaylistId(mix)));
        album.findViewById(R.id.dg_album_actions).performClick();
        // Going to the artist opens DialogArtist, and the album dialog is no longer visible, so
        // shown returns null for it.
        dialog("AlbumActions").findViewById(R.id.dg_action_album_artist).performClick();
        assertEquals("Alpha Band", text(dialog("DialogArtist"), R.id.dg_artist_name));
        assertNull(shown("DialogAlbum"));

        // the album closed once its cover is fetched, before the cover is shown: no crash
        List<Runnable> fetches = new ArrayList<>();
        // From here AsyncTasks are collected instead of being run. The cover fetch started by the
        // tap therefore runs only when the next line calls it, and its result is posted to the
        // main looper. The dialog is dismissed and removed before Host.run lets that result
        // arrive; the test passes if nothing throws.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        tap(grid, 1);
        fetches.forEach(Runnable::run);
        shown("DialogAlbum").dismiss();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.run(100);
    }

    @Test
    public void artists() throws Exception {
        Host.boot(new File("src/test/resources/music"));
        Host.lastFm(new File("src/test/resources/lastfm"));
        main = Host.launch().get();
        MusicService service = main.getMusicService();

        // Drawer row 3 is the artists tab, listed with "<unknown>" first.
        AdapterView<?> artists = tab(3, R.id.fm_artists_listview);
        assertEquals(Arrays.asList("<unknown>", "Alpha Band", "Beta Singer"), texts(artists, R.id.list_item_artist));
        tap(artists, 1);
        View artist = dialog("DialogArtist");
        TextView bio = artist.findViewById(R.id.dg_artist_bio);
        Host.waitFor(() -> bio.getText().length() > 0);
        assertEquals("Alpha Band is a rock band formed in 1985. Their first album came out in 1990.", bio.getText().toString());
        ImageView image = artist.findViewById(R.id.dg_artist_image);
        Host.waitFor(() -> image.getDrawable() != null);
        assertTrue(showsLastFm(image, "artists/Alpha%20Band/image\\.png"));

        RecyclerView row = artist.findViewById(R.id.dg_artist_grid_albums);
        // The artist's row holds a "Play all" tile followed by one tile per album, so two children
        // means one album.
        Host.waitFor(() -> row.getChildCount() == 2);
        assertEquals(Arrays.asList("Play all", "First Album"), texts(row, R.id.grid_item_artist_ov_name));
        // Position 0 is Play all: the artist's songs are queued, and the list type switches to
        // ARTIST.
        touch(row, 0);
        Host.waitFor(() -> service.isPlaying() && service.getPlayingListType() == ListType.ARTIST);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(service.getPlayingSongList()));
        assertEquals("Evening Rain", service.getPlayingSong().getTitle());
        touch(row, 1);
        assertEquals("First Album", text(dialog("DialogAlbum"), R.id.dg_album_name));
    }

    @Test
    public void genres() throws Exception {
        Host.boot(new File("src/test/resources/music"));
        // A genre with no songs. Per the comment below, the app removes it from the library while
        // the genres grid loads.
        ContentValues jazz = new ContentValues();
        jazz.put(MediaStore.Audio.Genres.NAME, "Jazz");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, jazz);
        main = Host.launch().get();
        MusicService service = main.getMusicService();

        // Drawer row 4 is the genres tab.
        AdapterView<?> genres = tab(4, R.id.fragment_genre_grid);
        // the unused genre leaves the library; the grid, loaded at the same time, shows the genres in use
        assertTrue(Host.waitFor(() -> {
            Cursor jazzLeft = main.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Genres.NAME + " =?", new String[]{"Jazz"}, null);
            boolean removed = jazzLeft.getCount() == 0;
            jazzLeft.close();
            return removed && genres.getChildCount() >= 2;
        }));
        List<String> shown = texts(genres, R.id.grid_item_genre_name);
        assertTrue(shown.containsAll(Arrays.asList("Pop", "Rock")));

        tap(genres, shown.indexOf("Rock"));
        View genre = dialog("DialogGenre");
        assertEquals("Rock", text(genre, R.id.dg_genre_header));
        AdapterView<?> songs = list(genre, R.id.fm_genre_songs_listview);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), texts(songs, R.id.list_item_dialog_songs_title));
        // each song's menu: play, queue, more actions
        menu(songs, 1, 0);
        Host.waitFor(() -> service.isPlaying() && "Morning Light".equals(service.getPlayingSong().getTitle()));
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(service.getPlayingSongList()));
        menu(songs, 0, 1);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light", "Evening Rain"), titles(service.getPlayingSongList()));
        menu(songs, 1, 2);
        // The actions dialog for row 1 carries the song's media id in its "audioId" argument; the
        // expected value is looked up by the song's path on the device.
        assertEquals(new CursorHandler(main).getAudioIdByPath(Host.onDevice("Alpha Band - Morning Light.mp3").getPath()),
                shown("DialogActions").getArguments().getInt("audioId"));
        // its "Play next" puts the song after the playing one
        View actions = dialog("DialogActions");
        // The queue is Evening Rain, Morning Light (playing), Evening Rain. Play next inserts
        // Morning Light at index 2, giving E, M, M, E.
        assertEquals(main.getString(R.string.play_next), text(actions, R.id.dg_action_play));
        actions.findViewById(R.id.dg_action_play).performClick();
        Host.waitFor(() -> service.getPlayingSongList().size() == 4);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light", "Morning Light", "Evening Rain"),
                titles(service.getPlayingSongList()));
        // Playing the genre replaces the four-entry queue with its two songs, starting at the
        // first.
        genre.findViewById(R.id.fm_genre_songs_play).performClick();
        Host.waitFor(() -> "Evening Rain".equals(service.getPlayingSong().getTitle()));
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(service.getPlayingSongList()));

        // the artists and albums pages show each artist and album once
        ViewPager pages = genre.findViewById(R.id.dg_genre_pager);
        // Page 1 shows the genre's artists and page 2 its albums. Both Rock songs share one artist
        // and one album, so each page has one row.
        pages.setCurrentItem(1);
        assertEquals(Arrays.asList("Alpha Band"), texts(list(genre, R.id.fm_genre_artist_listview), R.id.list_item_genre_artist));
        pages.setCurrentItem(2);
        assertEquals(Arrays.asList("First Album"), texts(list(genre, R.id.fm_genre_albums_grid), R.id.grid_item_genre_album_name));
        // removing unused genres again looks at each genre's songs and closes what it opened
        assertTrue(Host.closesItsCursors(() -> new TagHandler(main).removeEmptyGenres()));
    }

    @Test
    public void libraryQueries() throws Exception {
        Host.boot(new File("src/test/resources/music"));
        // Built on the application context; no activity is launched in this test.
        CursorHandler library = new CursorHandler(RuntimeEnvironment.getApplication());
        int evening = library.getAudioIdByPath(Host.onDevice("Alpha Band - Evening Rain.mp3").getPath());
        int morning = library.getAudioIdByPath(Host.onDevice("Alpha Band - Morning Light.mp3").getPath());
        int city = library.getAudioIdByPath(Host.onDevice("Beta Singer - City Lights.mp3").getPath());
        int untagged = library.getAudioIdByPath(Host.onDevice("untagged tune.mp3").getPath());
        // A path the library does not know gives -1.
        assertEquals(-1, library.getAudioIdByPath(Host.onDevice("missing.mp3").getPath()));

        Cursor albums = library.loadAlbumsCursorByArtist("Alpha Band");
        assertEquals(1, albums.getCount());
        albums.moveToFirst();
        assertEquals("First Album", albums.getString(albums.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
        // The album's _ID, read as text, is the key that getSongsByAlbumId takes.
        String firstAlbum = albums.getString(albums.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
        albums.close();
        // album songs by track, whatever order the library holds them in
        set(evening, MediaStore.Audio.Media.TRACK, 3);
        assertEquals(Arrays.asList("Morning Light", "Evening Rain"), titles(library.getSongsByAlbumId(firstAlbum)));
        assertEquals(Arrays.asList("City Lights"), titles(library.getSongsByArtist("Beta Singer")));

        // An id 1000 past the untagged song's, which the lookups below expect to find no song for.
        int missing = untagged + 1000;
        assertNull(library.getSongByAudioId(missing));
        assertEquals("First Album", library.getSongByAudioId(evening).getAlbum());
        // Fetching a song must close the cursor it opens.
        assertTrue(Host.closesItsCursors(() -> library.getSongByAudioId(evening)));
        assertTrue(library.checkIfAudioIdExist(city));
        assertFalse(library.checkIfAudioIdExist(missing));

        // last added: newest first
        set(evening, MediaStore.Audio.Media.DATE_ADDED, 300);
        set(morning, MediaStore.Audio.Media.DATE_ADDED, 100);
        set(city, MediaStore.Audio.Media.DATE_ADDED, 400);
        set(untagged, MediaStore.Audio.Media.DATE_ADDED, 200);
        assertEquals(Arrays.asList("City Lights", "Evening Rain", "untagged tune", "Morning Light"),
                titles(library.getSongListByTimeStamp()));
    }

    /**
     * Sets a column of a song in the media library, as the device's scanner or a tag change would.
     */
    private static void set(int audioId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Goes through the content resolver, so the media store provider registered by Host.boot
        // applies the change, matching the row by its _ID.
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values, MediaStore.Audio.Media._ID + " =?", new String[]{String.valueOf(audioId)});
    }

    /**
     * Taps the drawer item of a tab and returns the tab's list once it shows rows.
     */
    private AdapterView<?> tab(int position, int listId) {
        // The drawer's row picks the tab. The tab's list is looked up under content_frame once the
        // fragment has replaced its content.
        tap((AdapterView<?>) main.findViewById(R.id.left_drawer), position);
        return list(main.findViewById(R.id.content_frame), listId);
    }

    private static AdapterView<?> list(View parent, int id) {
        AdapterView<?> list = parent.findViewById(id);
        // Waits until an adapter is set and at least one row is laid out. The list is returned
        // even after a timeout, so a later assertion is what fails.
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private View dialog(String tag) {
        Host.waitFor(() -> shown(tag) != null);
        // dialog waits up to 10 s of device clock for the tagged fragment to be visible before
        // reading its view.
        return shown(tag).getView();
    }

    private DialogFragment shown(String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Only a visible fragment counts. A dismissed or hidden one gives null, which the
        // assertNull checks rely on.
        return fragment != null && fragment.isVisible() ? (DialogFragment) fragment : null;
    }

    private static void tap(AdapterView<?> list, int position) {
        // getChildAt takes an index among the laid-out rows, so the first visible position is
        // subtracted: position 5 with row 3 first visible is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        Host.run(50);
    }

    /**
     * Taps a song row, which opens its swipe menu (the row's second child), then the menu's button
     * at the given index.
     */
    private static void menu(AdapterView<?> list, int position, int index) {
        tap(list, position);
        // The same row again after the tap; its child 1 is the swipe menu, which must now be
        // visible.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition())).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(index).performClick();
        Host.run(50);
    }

    /**
     * Taps an item of a RecyclerView as a finger does: down and up on its middle.
     */
    private static void touch(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        // The item's middle, in the list's coordinates. Down and up land on the same point 50 ms
        // apart, well short of a long press.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(50);
    }

    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        // Covers only the rows laid out as children, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    /**
     * Whether Glide was last asked to load the view from the Last.fm stand-in's image at the path.
     */
    private static boolean showsLastFm(ImageView view, String path) throws Exception {
        // A new target on the view reads the request Glide last stored on it. Its private "model"
        // field holds what was loaded, reached by reflection.
        Object request = new BitmapImageViewTarget(view).getRequest();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return String.valueOf(model.get(request)).matches("http://127\\.0\\.0\\.1:\\d+/images/" + path);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}

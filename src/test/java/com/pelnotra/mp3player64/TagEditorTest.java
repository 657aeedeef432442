/*
 * Tests the tag editor the way a user reaches it: long-press a song, tap edit, type values, save.
 * Each test then checks the media store directly through the content resolver, as well as the
 * songs list and the service's song list. Every test starts from the bundled folder of four songs
 * and is shut down afterwards. Editor fields are filled and read in the fixed order of FIELDS.
 */
package com.pelnotra.mp3player64;

import android.database.Cursor;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tag editor: song actions, edit, save; and the genre rules of TagHandler it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    /**
     * Kept so the genre test can finish this activity before relaunching.
     */
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private ListView list;

    @Before
    public void launch() throws IOException {
        Host.boot(new File("src/test/resources/music"));
        app = Host.launch();
        main = app.get();
        list = main.findViewById(R.id.fragment_songs_listview);
        // Waits for exactly the four songs of the bundled folder, so every test starts from a
        // fully loaded list.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    @After
    public void shutdown() {
        Host.shutdown();
    }

    @Test
    public void tagEditor() {
        View editor = editor("Morning Light");
        // Order follows FIELDS: title, artist, album, genre, track, year.
        assertEquals(Arrays.asList("Morning Light", "Alpha Band", "First Album", "Rock", "2", "1990"), fields(editor));

        // The id is read before saving because the title changes; afterwards the row is found by
        // id.
        String id = column("Morning Light", Media._ID);
        save(editor, "Morning Glory", "Gamma Trio", "Third Album", "Jazz", "7", "2020");
        // Genre is not a Media column, so it is checked separately through genresOf.
        assertEquals(Arrays.asList("Morning Glory", "Gamma Trio", "Third Album", "7", "2020"), Arrays.asList(
                column(id, Media.TITLE), column(id, Media.ARTIST), column(id, Media.ALBUM), column(id, Media.TRACK),
                column(id, Media.YEAR)));
        assertEquals(Collections.singletonList("Jazz"), genresOf(id));

        // the songs list and the service's library list show the new values
        Host.waitFor(() -> shown().contains("Morning Glory | Gamma Trio"));
        // The untagged file's artist is shown as <unknown>.
        assertEquals(Arrays.asList("City Lights | Beta Singer", "Evening Rain | Alpha Band",
                "Morning Glory | Gamma Trio", "untagged tune | <unknown>"), shown());
        MusicService service = main.getMusicService();
        // The service's list is checked only after waiting for the new title to appear in it.
        Host.waitFor(() -> titles(service.getUserSongList()).contains("Morning Glory"));
        assertTrue(titles(service.getUserSongList()).contains("Morning Glory"));
    }

    @Test
    public void genreChangeUnlinksTheOldGenreAndTheEmptyGenreIsRemoved() {
        String id = column("City Lights", Media._ID);
        View editor = editor("City Lights");
        save(editor, "City Lights", "Beta Singer", "Second Album", "Jazz", "1", "2001");
        assertEquals(Collections.singletonList("Jazz"), genresOf(id));

        // Pop has no song left: the next start removes it, the others stay
        Host.finish(app);
        // The relaunched activity replaces main, so genres() queries through the new one.
        main = Host.launch().get();
        // Query results are ordered by genre name, so Jazz precedes Rock.
        Host.waitFor(() -> genres().equals(Arrays.asList("Jazz", "Rock")));
        assertEquals(Arrays.asList("Jazz", "Rock"), genres());
    }

    @Test
    public void emptiedGenreFieldUnlinksTheSong() {
        String evening = column("Evening Rain", Media._ID);
        save(editor("Evening Rain"), "Evening Rain", "Alpha Band", "First Album", "", "1", "1990");
        assertEquals(Collections.<String>emptyList(), genresOf(evening));
        // the other Rock song keeps its genre
        assertEquals(Collections.singletonList("Rock"), genresOf(column("Morning Light", Media._ID)));
    }

    /**
     * Long-presses the song in the songs list, taps "edit"; the tag editor's view.
     */
    private View editor(String title) {
        // Stays -1 if no row matches; with duplicate titles the last match wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (title.equals(row.getString(row.getColumnIndexOrThrow(Media.TITLE)))) {
                position = i;
            }
        }
        // The long-click listener is called directly with a null view, not through a simulated
        // touch.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        fragment("DialogActions").getView().findViewById(R.id.dg_action_edit).performClick();
        return fragment("DialogTagEditor").getView();
    }

    private Fragment fragment(String tag) {
        // Waits until the fragment is added, then looks it up again to return it.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Order shared by fields and save: title, artist, album, genre, track, year.
     */
    private static final int[] FIELDS = {R.id.dg_song_ov_title, R.id.dg_song_ov_artist, R.id.dg_song_ov_album,
            R.id.dg_song_ov_genre, R.id.dg_song_ov_track, R.id.dg_song_ov_year};

    private static List<String> fields(View editor) {
        List<String> values = new ArrayList<>();
        for (int field : FIELDS) {
            values.add(((TextView) editor.findViewById(field)).getText().toString());
        }
        return values;
    }

    /**
     * Types title, artist, album, genre, track and year into the editor and taps save.
     */
    private void save(View editor, String... values) {
        // values needs at least FIELDS.length entries; extras are ignored and too few throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < FIELDS.length; i++) {
            ((TextView) editor.findViewById(FIELDS[i])).setText(values[i]);
        }
        editor.findViewById(R.id.dg_song_ov_save).performClick();
        // The save counts as finished once the editor fragment is gone.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogTagEditor") == null);
    }

    /**
     * "title | artist" of every row the songs list shows.
     */
    private List<String> shown() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.list_item_songs_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.list_item_songs_artist)).getText());
        }
        return rows;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        // Iterates over a copy, so the loop walks a snapshot of the service's list.
        for (Song song : new ArrayList<>(songs)) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * A column of a song (by title or id) as the media library holds it.
     */
    private String column(String song, String column) {
        // An all-digit string is taken as an id: "42" queries by _ID, "Morning Light" by TITLE,
        // and a purely numeric title would be misread as an id.
        boolean byId = song.matches("\\d+");
        // get(0) returns the first matching row and throws if none matches.
        return strings(main.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{column},
                (byId ? Media._ID : Media.TITLE) + " = ?", new String[]{song}, null)).get(0);
    }

    private List<String> genresOf(String audioId) {
        // The id string is parsed as an int for the per-song genre URI, and names come back
        // sorted.
        return strings(main.getContentResolver().query(Genres.getContentUriForAudioId("external",
                Integer.parseInt(audioId)), new String[]{Genres.NAME}, null, null, Genres.NAME));
    }

    private List<String> genres() {
        return strings(main.getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, new String[]{Genres.NAME},
                null, null, Genres.NAME));
    }

    /**
     * Reads only column 0 of each row and closes the cursor once all rows are read.
     */
    private static List<String> strings(Cursor cursor) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}

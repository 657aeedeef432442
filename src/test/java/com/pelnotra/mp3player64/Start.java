/*
 * Boots the app on a folder of songs, either launches it or opens one file with it, and prints the
 * visible tab, the song count and every title in the songs list. It then starts playback and
 * prints the player panel twice, reporting whether the stream position advanced in between. Each
 * read of views follows a Host.waitFor on the condition it needs, and Host.shutdown ends the run.
 */
package com.pelnotra.mp3player64;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The app's start. The app is hosted code: Android calls its launcher activity; here its host is
 * Robolectric. This does the host's part (see Host) for a folder of songs, taps the launcher icon,
 * or opens a file with the app, and prints what the main screen shows.
 * <p>
 * mvn test -Dtest=Start -Dmusic=&lt;folder&gt; [-Dlastfm=&lt;folder&gt;] [-Dopen=&lt;file in that folder&gt;]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.boot(new File(System.getProperty("music", "src/test/resources/music")));
        if (System.getProperty("lastfm") != null) {
            Host.lastFm(new File(System.getProperty("lastfm")));
        }
        String open = System.getProperty("open");
        // Only the file's name reaches Host.onDevice, so -Dopen=music/a.mp3 passes just a.mp3.
        ActivityController<MainActivity> controller = open == null ? Host.launch()
                : Host.open(Host.onDevice(new File(open).getName()));
        MainActivity main = controller.get();
        final ListView songs = main.findViewById(R.id.fragment_songs_listview);
        // The songs are printed only once the adapter exists and holds at least one row.
        Host.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 0);

        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Entries from getFragments are null-checked; only visible fragments are printed,
            // giving the current tab's tag.
            if (fragment != null && fragment.isVisible()) {
                System.out.println("Tab: " + fragment.getTag());
            }
        }
        System.out.println("Songs: " + text(main, R.id.fragment_songs_counter));
        for (int i = 0; songs.getAdapter() != null && i < songs.getAdapter().getCount(); i++) {
            // Each adapter item is a Cursor moved to row i; getColumnIndexOrThrow fails if the
            // title column is absent.
            Cursor row = (Cursor) songs.getAdapter().getItem(i);
            System.out.println("  " + row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        }

        MusicService service = main.getMusicService();
        // The button is clicked only when the service is not already playing, so a running song is
        // left as it is.
        if (!service.isPlaying()) {
            main.findViewById(R.id.player_panel_btn_play_pause).performClick();
        }
        Host.waitFor(service::isPlaying);
        Host.waitFor(() -> text(main, R.id.player_song_title).length() > 0);
        panel(main);
        // The baseline position is taken once playback runs and a title is shown, then compared
        // after Host.run and after the current time leaves 0:00.
        int position = service.getSongStreamPosition();
        Host.run(800);
        Host.waitFor(() -> !"0:00".equals(text(main, R.id.player_curr_time)));
        panel(main);
        // Only a strictly greater position counts as playing.
        System.out.println(service.getSongStreamPosition() > position
                ? "Playing: the position moved from " + position + " to " + service.getSongStreamPosition() + " ms"
                : "Not playing: the position stayed at " + position + " ms");
        Host.shutdown();
    }

    private static void panel(MainActivity main) {
        System.out.println("Player: " + text(main, R.id.player_song_title) + " | " + text(main, R.id.player_artist)
                + " | " + text(main, R.id.player_curr_time) + " / " + text(main, R.id.player_song_duration));
    }

    /**
     * The cast fails for an id whose view is not a TextView.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

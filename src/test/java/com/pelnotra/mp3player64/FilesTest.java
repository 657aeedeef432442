/*
 * Robolectric tests of the Files tab, run against the test music that Host.boot receives. Each
 * test launches MainActivity into main, opens the tab as drawer item 5, and moves through folders
 * by tapping rows by name. The rows, dirText and dialog helpers read the screen, and tearDown
 * calls Host.shutdown after every test. Tests either boot MUSIC as it is or a temporary copy with
 * extra files from musicWith. They check folder listings with song counts and sizes, the dialogs
 * that audio and .pla files open, toasts for files that cannot be opened, and the back button
 * after a permission grant.
 */
package com.pelnotra.mp3player64;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.models.FileItem;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.ListType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Files tab: folders holding music, opening and backing up, audio and playlist files.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Source of the songs every listing below expects; musicWith copies its files, and other tests
     * boot it directly.
     */
    private static final File MUSIC = new File("src/test/resources/music");

    /**
     * A fresh folder per test; musicWith takes the name "music" in it, so each test calls
     * musicWith at most once.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity main;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void filesShowFoldersWithMusicOpenAndBackUp() throws Exception {
        Host.boot(MUSIC);
        openFilesTab();
        File storage = Environment.getExternalStorageDirectory();
        // The root lists only the storage folder, counting the songs below it; the path label
        // shows "/".
        assertEquals(Arrays.asList(storage.getName() + " | 4 Songs"), rows());
        assertEquals("/", dirText());

        open(storage.getName());
        assertEquals(Arrays.asList("Music | 4 Songs"), rows());
        // Folder paths are shown with a trailing "/".
        assertEquals(storage.getPath() + "/", dirText());

        open("Music");
        // Files are listed in name order with their sizes in KB.
        assertEquals(Arrays.asList("Alpha Band - Evening Rain.mp3 | 8 KB", "Alpha Band - Morning Light.mp3 | 11.9 KB",
                "Beta Singer - City Lights.mp3 | 7.9 KB", "untagged tune.mp3 | 4 KB"), rows());
        // Host.onDevice("") names the Music folder the test songs sit in on the device.
        assertEquals(Host.onDevice("").getPath() + "/", dirText());

        main.findViewById(R.id.fragment_files_back).performClick();
        // The listing is polled, because it does not change within the click itself.
        assertTrue(Host.waitFor(() -> rows().equals(Arrays.asList("Music | 4 Songs"))));

        // the back key's close dialog: "Yes" steps back in Files instead of leaving
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Here the negative button is the "Yes" that steps back to the root.
        assertTrue(Host.waitFor(() -> "/".equals(dirText())));
        assertEquals(Arrays.asList(storage.getName() + " | 4 Songs"), rows());
    }

    @Test
    public void audioFileOpensItsSongActions() throws Exception {
        Host.boot(MUSIC);
        openFilesTab();
        open(Environment.getExternalStorageDirectory().getName());
        open("Music");
        // open does not wait after a file, so dialog polls for the dialog instead.
        open("Alpha Band - Morning Light.mp3");

        DialogFragment actions = dialog("DialogActions");
        // The dialog receives the library's audio id of the tapped file, looked up by its full
        // path.
        assertEquals(new CursorHandler(main).getAudioIdByPath(Host.onDevice("Alpha Band - Morning Light.mp3").getPath()),
                actions.getArguments().getInt("audioId"));
        assertEquals("Directory", actions.getArguments().getString("tagFrom"));
        // dirPath is the folder of the file, again with a trailing "/".
        assertEquals(Host.onDevice("").getPath() + "/", actions.getArguments().getString("dirPath"));

        // play: the folder's songs play from this one, though the dialog has closed by then
        MusicService service = main.getMusicService();
        // service was taken before the tap because the dialog is gone once playback starts.
        actions.getView().findViewById(R.id.dg_action_play).performClick();
        assertTrue(Host.waitFor(() -> service.isPlaying() && "Morning Light".equals(service.getPlayingSong().getTitle())));
        assertEquals(ListType.DIRECTORY, service.getPlayingListType());
        // DIRECTORY list of 4 songs: the whole folder is queued, not only the tapped song.
        assertEquals(4, service.getPlayingSongList().size());
    }

    @Test
    public void plaFileOpensItsPlaylist() throws Exception {
        // The copy holds the test songs plus Road Trip.pla, whose bytes are just its own name.
        Host.boot(musicWith("Road Trip.pla"));
        openFilesTab();
        open(Environment.getExternalStorageDirectory().getName());
        open("Music");
        open("Road Trip.pla");

        View playlist = dialog("DialogPlaylist").getView();
        // The playlist is named after the file without its extension and holds no songs.
        assertEquals("Road Trip", text(playlist, R.id.dg_playlist_ov_name));
        assertEquals("0 Songs", text(playlist, R.id.dg_playlist_ov_num_songs));
    }

    /**
     * FileItem lists the music files (by extension) and the folders the library holds music in:
     * not notes.txt, and not "Live" (no music) though "Live 1990" next to it has some.
     */
    @Test
    public void fileItemListsOnlyMusicFilesAndFoldersWithMusic() throws Exception {
        // "Live/readme.txt" also makes the folder Live, which holds no music.
        File music = musicWith("Road Trip.pla", "notes.txt", "Live/readme.txt");
        new File(music, "Live 1990").mkdir();
        Files.copy(new File(MUSIC, "untagged tune.mp3").toPath(), new File(music, "Live 1990/tune.mp3").toPath());
        // tune.ogg checks that extensions other than .mp3 count as music.
        Files.copy(new File(MUSIC, "untagged tune.mp3").toPath(), new File(music, "tune.ogg").toPath());
        // Booted only after all extra files exist, so the library sees them.
        Host.boot(music);

        List<String> names = new ArrayList<>();
        for (File file : new FileItem(RuntimeEnvironment.getApplication()).getAllFiles(Host.onDevice(""), true)) {
            names.add(file.getName());
        }
        // The folder comes before the files; notes.txt and Live are absent.
        assertEquals(Arrays.asList("Live 1990", "Alpha Band - Evening Rain.mp3", "Alpha Band - Morning Light.mp3",
                "Beta Singer - City Lights.mp3", "Road Trip.pla", "tune.ogg", "untagged tune.mp3"), names);
        // a folder without music ("Live") leaves no cursor of the library open
        assertTrue(Host.closesItsCursors(() -> new FileItem(RuntimeEnvironment.getApplication()).getAllFiles(Host.onDevice(""), true)));
    }

    /**
     * A music file the library does not hold is not supported; a .pla whose playlist is gone is not found.
     */
    @Test
    public void filesTheLibraryDoesNotKnowAreRefused() throws Exception {
        Host.boot(MUSIC);
        // Both files are added after Host.boot(MUSIC), so the library does not hold them.
        Files.copy(new File(MUSIC, "untagged tune.mp3").toPath(), Host.onDevice("late.mp3").toPath());
        Files.write(Host.onDevice("Gone.pla").toPath(), new byte[0]);
        openFilesTab();
        open(Environment.getExternalStorageDirectory().getName());
        open("Music");

        open("late.mp3");
        assertTrue(Host.waitFor(() -> "This file is not supported".equals(ShadowToast.getTextOfLatestToast())));
        open("Gone.pla");
        assertTrue(Host.waitFor(() -> "Playlist not found".equals(ShadowToast.getTextOfLatestToast())));
        // Neither refused file may leave a dialog behind.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogActions"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogPlaylist"));
    }

    @Test
    public void backButtonAfterTheStoragePermissionIsGranted() throws Exception {
        Host.boot(MUSIC);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Denied before launch, so the first start asks for both permissions.
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Host.launch().get();
        // the user allows the first start's request, then taps the Files tab's back button
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Grants what the activity asked for, then delivers the result as a user grant; the array
        // gives one result per requested permission.
        app.grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        Host.run(50);
        main.findViewById(R.id.fragment_files_back).performClick();
        Host.run(50);
        // The Files fragment must still be visible after the back tap.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FragmentFiles").isVisible());
    }

    /**
     * A copy of the test music with the given extra files (paths inside it, made with some bytes).
     */
    private File musicWith(String... extra) throws IOException {
        File music = temp.newFolder("music");
        // Copies only the files directly inside MUSIC.
        for (File file : MUSIC.listFiles()) {
            Files.copy(file.toPath(), new File(music, file.getName()).toPath());
        }
        for (String name : extra) {
            File file = new File(music, name);
            // Creates parent folders, so names with "/" make subfolders.
            file.getParentFile().mkdirs();
            // Each extra file holds its own name, so none is empty.
            Files.write(file.toPath(), name.getBytes("UTF-8"));
        }
        return music;
    }

    private void openFilesTab() {
        main = Host.launch().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Position and id 5 are the Files tab; the check below waits until the list has rows.
        drawer.performItemClick(null, 5, 5);
        assertTrue(Host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() > 0));
    }

    /**
     * Taps the row with that name and lets the folder (if it is one) load.
     */
    private void open(String name) {
        // Snapshot used to tell when a tapped folder's listing has replaced this one.
        List<String> before = rows();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((File) list().getAdapter().getItem(i)).getName().equals(name)) {
                list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
                // Only folders change the listing; a tapped file opens a dialog or toast that the
                // test checks itself.
                if (((File) list().getAdapter().getItem(i)).isDirectory()) {
                    assertTrue(Host.waitFor(() -> !rows().equals(before)));
                }
                return;
            }
        }
        // Lists the rows shown, so a failure shows what was there instead.
        throw new AssertionError(name + " not in " + before);
    }

    private ListView list() {
        return main.findViewById(android.R.id.list);
    }

    /**
     * The rows of the Files list as "name | info".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // With no adapter yet the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            rows.add(text(row, R.id.list_item_file_name) + " | " + text(row, R.id.list_item_file_info));
        }
        return rows;
    }

    private String dirText() {
        // Looked up from the activity's content root, where the Files fragment's path label lives.
        return text(main.findViewById(android.R.id.content), R.id.fragment_files_dirs);
    }

    private DialogFragment dialog(String tag) {
        // Fails with the tag named when the dialog never appears; otherwise returns it.
        assertTrue(tag + " not shown",
                Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric tests of the main screen. Each test boots the shared Host on the music folder and
 * shuts it down afterwards. The tests launch activities through Host, act through clicks, list
 * taps and back-key events, and poll for asynchronous results with Host.waitFor. drawUntil also
 * draws the window on each poll, so the sliding panel's movement can be observed. Small helpers
 * read the fragments visible in content_frame, the song titles in the songs list, and dialog
 * fragments by tag.
 */
package com.pelnotra.mp3player64;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.activities.SplashScreenActivity;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: start, drawer navigation, about, back key and the ad calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * These are the expected song titles in the order the songs list shows them. They are compared
     * with equals, so count and order both matter, and the counter check of "4" in start matches
     * the size of this list.
     */
    private static final List<String> ALL_SONGS =
            Arrays.asList("City Lights", "Evening Rain", "Morning Light", "untagged tune");

    @Before
    public void boot() throws Exception {
        // Paired with Host.shutdown in the @After method, so every test begins from a fresh boot
        // on the same music folder.
        Host.boot(new File("src/test/resources/music"));
    }

    @After
    public void shutdown() {
        Host.shutdown();
    }

    /** The launcher shows the splash, starts the service and opens the Songs tab after 2 s. */
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        assertEquals("MP3 Player", ((TextView) splash.get().findViewById(R.id.splash_title)).getText().toString());
        // This traces the splash timing: after 1900 ms the service exists but no activity has
        // started, and after 100 ms more (2000 in all) MainActivity starts. The delay must
        // therefore fall after 1900 ms and no later than 2000 ms.
        Host.run(1900);
        assertNotNull(Host.service());
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        Host.run(100);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The splash is taken through its remaining lifecycle before the main activity starts, as
        // the finishing activity would be on a device.
        splash.pause().stop().destroy();

        MainActivity main = Host.start(next).get();
        // assertSame checks that the main activity holds the very service instance the splash
        // started, not a second one.
        assertSame(Host.service(), main.getMusicService());
        assertTrue(Host.waitFor(() -> songTitles(main).equals(ALL_SONGS)));
        assertEquals(Collections.singletonList("FragmentSongs"), visibleTabs(main));
        assertEquals("4", text(main.getWindow().getDecorView(), R.id.fragment_songs_counter));
    }

    /** The drawer, open at start, shows each tab alone in content_frame, then closes. */
    @Test
    public void navigate() {
        MainActivity main = Host.launch().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // Uses drawUntil rather than plain waitFor, so the screen is drawn on each poll while the
        // drawer state is checked.
        assertTrue(drawUntil(main, () -> drawerLayout.isDrawerOpen(drawer)));
        String[] tabs = {"FragmentSongs", "FragmentAlbums", "FragmentPlaylists", "FragmentArtists",
                "FragmentGenres", "FragmentFiles"};
        String[] words = {"Songs", "Albums", "Playlists", "Artists", "Genres", "Files"};
        // The order 1 to 5, then 0 is deliberate. The screen starts on Songs, so tapping 0 first
        // would show no change. Ending on 0 returns to Songs, so the title check after the loop
        // can read the songs list.
        for (int position : new int[]{1, 2, 3, 4, 5, 0}) {
            // each item shows the word of the tab it opens
            View item = drawer.getAdapter().getView(position, null, drawer);
            assertEquals(words[position], ((TextView) item.findViewById(R.id.drawer_label)).getText().toString());
            tap(drawer, position);
            List<String> shown = Collections.singletonList(tabs[position]);
            // A singleton list means exactly one fragment is visible in content_frame, so each tab
            // replaces the previous one rather than stacking on it.
            assertTrue(tabs[position], Host.waitFor(() -> visibleTabs(main).equals(shown)));
        }
        assertTrue(drawUntil(main, () -> !drawerLayout.isDrawerOpen(drawer)));
        assertTrue(Host.waitFor(() -> songTitles(main).equals(ALL_SONGS)));
    }

    /** The info button opens the about dialog, which opens and closes the licences dialog. */
    @Test
    public void about() {
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.main_btn_info).performClick();
        // Waits until a fragment tagged "About" exists and returns it; the info button's click
        // alone does not make it available at once.
        DialogFragment about = dialog(main, "About");
        View view = about.getView();
        assertEquals("1.4 (Free)", text(view, R.id.dg_about_version));

        view.findViewById(R.id.dg_about_btn_licences).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        String text = ((TextView) licences.findViewById(R.id.dg_licenses_text)).getText().toString();
        // The full text is passed as the failure message, so a mismatch shows what the licences
        // dialog actually held.
        assertTrue(text, text.startsWith("Android Support Library\nApache License 2.0"));
        assertTrue(text, text.contains("Glide\nBSD, part MIT and Apache License 2.0"));
        licences.findViewById(R.id.dg_licenses_close).performClick();
        assertFalse(licences.isShowing());

        view.findViewById(R.id.dg_about_close).performClick();
        // Closing about removes its fragment, so the lookup by tag goes back to null.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("About") == null));
    }

    /** Back asks to shut down; "Rate" opens the store page, "Yes" leaves. */
    @Test
    public void back() {
        MainActivity main = Host.launch().get();
        AlertDialog close = pressBack(main);
        assertEquals("Do you really want to shut down the app?",
                ((TextView) close.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // The positive button is "Rate". It starts a view intent for the store page and must not
        // send the task to the back.
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.pelnotra.mp3player64"), store.getData());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // A second back press shows a new dialog. Its negative button, "Yes", moves the task to
        // the back.
        pressBack(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(main).isTaskMovedToBack()));
    }

    /** Rule: "Yes" first collapses an expanded panel, then steps back a folder in Files. */
    @Test
    public void backYesCollapsesPanelThenStepsBackInFiles() {
        MainActivity main = Host.launch().get();
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        main.findViewById(R.id.player_panel_open).performClick();
        assertTrue(drawUntil(main, () -> panel.getPanelState() == PanelState.EXPANDED));
        // With the panel expanded, "Yes" only collapses it and the app stays in front.
        pressBack(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(drawUntil(main, () -> panel.getPanelState() == PanelState.COLLAPSED));
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // Position 5 is the Files tab, matching the tabs order used in navigate.
        tap((ListView) main.findViewById(R.id.left_drawer), 5);
        ListView files = main.findViewById(android.R.id.list);
        TextView dir = main.findViewById(R.id.fragment_files_dirs);
        // Waits for both the root path "/" and a non-empty list before reading item 0.
        assertTrue(Host.waitFor(() -> "/".equals(dir.getText().toString()) && files.getAdapter().getCount() > 0));
        File storage = (File) files.getAdapter().getItem(0);
        // Tapping a folder entry enters it; the path line then shows it with a trailing slash, for
        // example "/storage" becomes "/storage/".
        tap(files, 0);
        assertTrue(Host.waitFor(() -> (storage.getPath() + "/").equals(dir.getText().toString())));

        // In a subfolder, "Yes" steps back up to "/" instead of leaving the app.
        pressBack(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> "/".equals(dir.getText().toString())));
        assertFalse(shadowOf(main).isTaskMovedToBack());
    }

    /**
     * Tab, drawer and panel taps count in checkAdMobStatus, ad-free or not, song taps count
     * in their own key; no ad is served and every tap still does its work.
     */
    @Test
    public void ads() {
        MainActivity main = Host.launch().get();
        PreferenceHandler preferences = new PreferenceHandler(main);
        ListView drawer = main.findViewById(R.id.left_drawer);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        assertEquals(1, preferences.getAMTypePlayerOpen(null));
        main.findViewById(R.id.main_btn_drawermenu).performClick();
        tap(drawer, 1);
        main.findViewById(R.id.player_panel_open).performClick();
        // The counter starts at 1. The drawer-menu button, the drawer tap and the panel open each
        // add one, giving 1 + 3 = 4.
        assertEquals(4, preferences.getAMTypePlayerOpen(null));
        assertTrue(drawUntil(main, () -> panel.getPanelState() == PanelState.EXPANDED
                && visibleTabs(main).equals(Collections.singletonList("FragmentAlbums"))));

        preferences.saveBatchIsAdFreeVersion(true);
        main.findViewById(R.id.player_panel_layout_close).performClick();
        tap(drawer, 0);
        // Counting goes on after ad-free is set: the panel close and the drawer tap raise 4 to 6.
        assertEquals(6, preferences.getAMTypePlayerOpen(null));
        assertTrue(drawUntil(main, () -> panel.getPanelState() == PanelState.COLLAPSED
                && songTitles(main).equals(ALL_SONGS)));

        tap((ListView) main.findViewById(R.id.fragment_songs_listview), 0);
        // The song tap is counted under the "ads" key in the "Preferences" shared preferences, not
        // in the counter above.
        assertEquals(1, main.getSharedPreferences("Preferences", 0).getInt("ads", 0));
        assertTrue(Host.waitFor(() -> Host.service().isPlaying()
                && "City Lights".equals(Host.service().getPlayingSong().getTitle())));
    }

    /**
     * Lets the device run, drawing the screen on each step (the host does not draw; the sliding
     * panel moves only while it is drawn), until the condition holds.
     */
    static boolean drawUntil(MainActivity main, BooleanSupplier condition) {
        View screen = main.getWindow().getDecorView();
        // The canvas draws into a bitmap sized to the decor view. Bitmap.createBitmap throws if
        // the view has zero width or height, so this needs a laid-out window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        return Host.waitFor(() -> {
            // Drawing on every poll is what lets the sliding panel advance between checks.
            screen.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    private static AlertDialog pressBack(MainActivity main) {
        // A down event followed by an up event, so the activity sees a whole back press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static DialogFragment dialog(MainActivity main, String tag) {
        // The lookup repeats after the wait. assertNotNull uses the tag as its message, so a
        // failure names the missing dialog.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    static void tap(ListView list, int position) {
        // getChildAt takes an index among the on-screen children, so the adapter position is
        // shifted by the first visible one. For example, position 7 with first visible 2 gives
        // child 5.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performItemClick calls the list's item-click listener with the row, position and id a
        // real tap would pass.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static List<String> visibleTabs(MainActivity main) {
        List<String> tabs = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Null entries are skipped, and only fragments that are visible and placed in
            // content_frame count as tabs.
            if (fragment != null && fragment.isVisible() && fragment.getId() == R.id.content_frame) {
                tabs.add(fragment.getTag());
            }
        }
        return tabs;
    }

    static List<String> songTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        ListView songs = main.findViewById(R.id.fragment_songs_listview);
        // Checking for a null adapter in the loop condition gives an empty list before the songs
        // list is filled, so waitFor keeps polling instead of failing.
        for (int i = 0; songs.getAdapter() != null && i < songs.getAdapter().getCount(); i++) {
            // Each adapter item is a Cursor at that row. getColumnIndexOrThrow throws if the title
            // column is missing.
            Cursor row = (Cursor) songs.getAdapter().getItem(i);
            titles.add(row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        }
        return titles;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

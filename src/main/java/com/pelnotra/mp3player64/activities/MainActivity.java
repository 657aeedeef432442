/*
 * Runs the player's main screen: six library fragments stacked in one container and switched from
 * a side drawer, plus a sliding panel with playback controls, seek bars and album art. Playback
 * lives in MusicService, which the activity binds in onStart and drives by sending startService
 * intents that carry an action and extras. A background loop polls the bound service every 200 ms
 * and posts progress, times and play/pause icons to the views. It reloads song details whenever
 * the playing ID changes. Broadcast receivers close the activity or refresh fragments, and
 * lifecycle callbacks stop polling, save the last played list and ID, and unbind.
 */
package com.pelnotra.mp3player64.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.dialogs.DialogAbout;
import com.pelnotra.mp3player64.dialogs.DialogActions;
import com.pelnotra.mp3player64.dialogs.DialogEqualizer;
import com.pelnotra.mp3player64.dialogs.DialogPlayerQueue;
import com.pelnotra.mp3player64.dialogs.DialogSettings;
import com.pelnotra.mp3player64.drawer_layout.CustomDrawerAdapter;
import com.pelnotra.mp3player64.drawer_layout.DrawerItem;
import com.pelnotra.mp3player64.fragments.FragmentAlbums;
import com.pelnotra.mp3player64.fragments.FragmentArtists;
import com.pelnotra.mp3player64.fragments.FragmentFiles;
import com.pelnotra.mp3player64.fragments.FragmentGenres;
import com.pelnotra.mp3player64.fragments.FragmentPlaylists;
import com.pelnotra.mp3player64.fragments.FragmentSongs;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.ListType;
import com.pelnotra.mp3player64.utils.OnSwipeTouchListener;
import com.pelnotra.mp3player64.utils.Utilities;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.startapp.android.publish.adsCommon.StartAppAd;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Extends AdMobActivity, whose checkAdMobStatus runs before most navigation and button actions.
 * The activity is itself the click listener for every button wired in onCreate, and onClick
 * dispatches on the clicked view's ID.
 */
public class MainActivity extends AdMobActivity implements View.OnClickListener {

    //--------------------------------------------------------------------------------------------
    // Views Definitions
    //--------------------------------------------------------------------------------------------
    private ImageButton btnAbout, btnSettings, btnEqualizer, btnMenu;
    /**
     * Shuffle and repeat icons switch between coloured and grey drawables to mirror the service's
     * state. The two album-art views get the same image, one in the expanded player and one in the
     * collapsed panel.
     */
    private ImageView btnPlayPause, btnShuffle, btnRepeat, imgAlbumArtPlayer, imgAlbumArtPanel;
    private ImageButton btnPanelPlayPause;
    /**
     * These text views are filled from two sources. Title, album and artist come from
     * updateUISongDetails' MediaStore query. Position, remaining time and duration come from the
     * polling loop.
     */
    private TextView txtSongTitle, txtSongStreampos, txtSongDuration, txtSongTitleInfo, txtSongAlbumInfo, txtArtist, txtSongRemainingTime;
    /**
     * Both bars work in milliseconds from the service. Their max is set to the song duration when
     * a new song is detected, and their progress is set to the stream position on every tick. Only
     * the large bar sends seeks back to the service.
     */
    private SeekBar seekbarSmall, seekbarLarge;
    private SlidingUpPanelLayout mSlidingLayout;
    /**
     * Fades as the sliding panel opens, with alpha equal to 1 minus the slide offset. An offset of
     * 0.25 leaves it at 0.75, and a fully open panel makes it invisible.
     */
    private LinearLayout player_bottom_bar;
    /**
     * Anchor view for showSnackToast, looked up through the dragView ID.
     */
    private CoordinatorLayout coordinatorLayout;

    //--------------------------------------------------------------------------------------------
    // Fragments Definition
    //--------------------------------------------------------------------------------------------
    private FragmentSongs fragmentSongs;
    /**
     * The six fragment instances are created once in initFragments and added together to
     * content_frame. After that they are only shown or hidden, so each keeps its views while
     * another page is on screen.
     */
    private FragmentAlbums fragmentAlbums;
    private FragmentPlaylists fragmentPlaylists;
    private FragmentArtists fragmentArtists;
    private FragmentGenres fragmentGenres;
    private FragmentFiles fragmentFiles;

    //--------------------------------------------------------------------------------------------
    // Drawer Definitions
    //--------------------------------------------------------------------------------------------
    private DrawerLayout mDrawerLayout;
    /**
     * Its item positions 0 to 5 are the arguments selectFragment receives, both from drawer clicks
     * and from the start-page setting.
     */
    private ListView mDrawerList;

    //--------------------------------------------------------------------------------------------
    // Permission variables
    //--------------------------------------------------------------------------------------------
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;

    //--------------------------------------------------------------------------------------------
    // Helper variables
    //--------------------------------------------------------------------------------------------
    private MusicService musicSrv;
    /**
     * Tied to this activity. Its onPause and onResume are forwarded from the matching lifecycle
     * callbacks. showAd followed by loadAd runs on drawer slides, panel slides and both
     * close-dialog buttons.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    private Utilities utilities = new Utilities();
    private PreferenceHandler preferenceHandler;
    private CursorHandler cursorHandler;
    /**
     * Created, made non-cancelable and shown in onStart before binding. It is dismissed by
     * onServiceConnected or notifyFragmentsUpdateUI, whichever finds it still showing.
     */
    private SpotsDialog progressDialog;
    /**
     * Holds the decoded embedded cover. setAlbumImageUri recycles it before decoding the next one,
     * and it is the only bitmap this class keeps from one song to the next.
     */
    private Bitmap tempBitmap;

    //--------------------------------------------------------------------------------------------
    // Helper variables
    //--------------------------------------------------------------------------------------------
    private volatile boolean paused = false;
    /**
     * Volatile so the polling loop sees each new assignment. A loop keeps running only while it is
     * the thread stored here, so storing a new thread retires the previous one at its next check,
     * while paused stops every loop.
     */
    private volatile Thread updateThread; // the one thread that updates the UI, see updateMediaStatus()
    /**
     * Last animation direction handed to the fragments, from 1 to 4 once a switch has animated.
     * The starting value 0 matches none of those, so the first animated switch may pick any of the
     * four.
     */
    private int cubeDirection = 0;
    /**
     * Stays true until the first switchFragment call that actually changes pages. That call shows
     * the start page without a cube animation.
     */
    private boolean firstStart = true;
    /**
     * ID of the song whose details are on screen. The polling loop compares it with tempAudioId,
     * the ID just read from the service, and reloads details when they differ. Because it starts
     * at 0, the first readable song counts as a change unless its ID is 0.
     */
    private long songAudioId = 0;
    private long tempAudioId = 0;
    private String songDuration = "", songStreamPosition = "", songRemainingTime = "";
    /**
     * Millisecond values written by the polling thread and read later by the runnables it posts to
     * the UI thread. A posted update therefore shows whatever the latest tick stored when it runs.
     * Remaining time is duration minus position: 200000 and 50000 give 150000.
     */
    private int intSongDuration = 0, intSongStreamPos = 0, intRemainingTime = 0;
    /**
     * One Intent is reused for every command to MusicService. Each send sets its action, and
     * extras such as progress, shuffle, repeat or audioId stay on it from earlier sends. It is
     * created in onStart, and once it is non-null onStart does not bind again.
     */
    private Intent intentService;

    //--------------------------------------------------------------------------------------------
    // onCreate()
    //--------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //----------------------------------------------------------------------------------------
        // Initialize handlers
        //----------------------------------------------------------------------------------------
        preferenceHandler = new PreferenceHandler(this);
        // Both handlers are built from this activity before anything below reads preferences or
        // queries media.
        cursorHandler = new CursorHandler(this);

        //----------------------------------------------------------------------------------------
        // Show StartApp ad
        //----------------------------------------------------------------------------------------
        StartAppAd.showAd(this);

        //----------------------------------------------------------------------------------------
        // Check if app has been restarted by language selection
        //----------------------------------------------------------------------------------------
        String newString;
        // Reads the Changed marker that onConfigurationChanged puts on the relaunch intent; a
        // restored instance reads it from the saved state instead. Any value other than Language,
        // or no value, leaves startup unchanged.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                newString = null;
            } else {
                newString = extras.getString("Changed");
            }
        } else {
            newString = (String) savedInstanceState.getSerializable("Changed");
        }
        if (newString != null) {
            if (newString.equals("Language")) {
                // After a relaunch marked Language, the settings dialog is shown again together
                // with a long toast confirming the language change.
                DialogSettings dialogSettings = new DialogSettings();
                dialogSettings.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                dialogSettings.show(getSupportFragmentManager(), "Settings");
                Toast.makeText(this, getResources().getString(R.string.dg_settings_language_changed), Toast.LENGTH_LONG).show();
            }
        }

        //----------------------------------------------------------------------------------------
        // Apply the language saved in Preferences, if any
        //----------------------------------------------------------------------------------------
        Configuration config = getBaseContext().getResources().getConfiguration();
        // Only a stored language is applied; a null preference leaves the current configuration
        // untouched.
        String lang = preferenceHandler.getSettingsLanguage();
        if (lang != null) {
            utilities.setLanguage(this, config, lang);
        }

        //----------------------------------------------------------------------------------------
        // Initialize Views and Sliding Layout
        //----------------------------------------------------------------------------------------
        mSlidingLayout = findViewById(R.id.sliding_layout);
        player_bottom_bar = findViewById(R.id.player_song_details);
        // Registers the panel slide listener. The registration runs on a newly started thread, and
        // the listener's callbacks fire as the panel moves.
        runPanelSlideListenerOnThread();
        coordinatorLayout = findViewById(R.id.dragView);
        imgAlbumArtPlayer = findViewById(R.id.player_album_art);
        // Swiping the large album art skips tracks: a right swipe sends PREV_ACTION and a left
        // swipe NEXT_ACTION. Both are ignored until the service is bound and the command intent
        // exists. Any failure to start the service is logged rather than thrown.
        imgAlbumArtPlayer.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                if (musicSrv != null && intentService != null) {
                    try {
                        startService(intentService.setAction(Constants.ACTION.PREV_ACTION));
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSwipeLeft() {
                if (musicSrv != null && intentService != null) {
                    try {
                        startService(intentService.setAction(Constants.ACTION.NEXT_ACTION));
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        imgAlbumArtPanel = findViewById(R.id.player_panel_album_art);
        // One typeface, loaded from the asset path held in the font_general string, is applied to
        // every player text view below.
        Typeface tf = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_general));
        txtSongTitle = findViewById(R.id.player_song_title);
        txtSongTitle.setTypeface(tf);
        txtSongTitleInfo = findViewById(R.id.player_song_title_large);
        txtSongTitleInfo.setTypeface(tf);
        txtSongAlbumInfo = findViewById(R.id.player_song_album_large);
        txtSongAlbumInfo.setTypeface(tf);
        txtArtist = findViewById(R.id.player_artist);
        txtArtist.setTypeface(tf);
        txtSongRemainingTime = findViewById(R.id.player_remaining_time);
        txtSongRemainingTime.setTypeface(tf);
        txtSongDuration = findViewById(R.id.player_song_duration);
        txtSongDuration.setTypeface(tf);
        txtSongStreampos = findViewById(R.id.player_curr_time);
        txtSongStreampos.setTypeface(tf);
        // Each button lookup is null-checked, so a layout without that view simply leaves the
        // button without a listener instead of failing.
        ImageView btnOpenSlidingPanel = findViewById(R.id.player_panel_open);
        if (btnOpenSlidingPanel != null) {
            btnOpenSlidingPanel.setOnClickListener(this);
        }
        LinearLayout btnPlayerActionDialog = findViewById(R.id.player_panel_layout_menu);
        if (btnPlayerActionDialog != null) {
            btnPlayerActionDialog.setOnClickListener(this);
        }
        LinearLayout btnPlayerClosePanel = findViewById(R.id.player_panel_layout_close);
        if (btnPlayerClosePanel != null) {
            btnPlayerClosePanel.setOnClickListener(this);
        }
        ImageView btnPlayList = findViewById(R.id.player_btn_playlist);
        if (btnPlayList != null) {
            btnPlayList.setOnClickListener(this);
        }
        ImageView btnSkipPrevious = findViewById(R.id.player_skip_preview);
        if (btnSkipPrevious != null) {
            btnSkipPrevious.setOnClickListener(this);
        }
        ImageView btnSkipNext = findViewById(R.id.player_skip_next);
        if (btnSkipNext != null) {
            btnSkipNext.setOnClickListener(this);
        }
        btnShuffle = findViewById(R.id.player_btn_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        btnRepeat = findViewById(R.id.player_btn_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }
        btnPanelPlayPause = findViewById(R.id.player_panel_btn_play_pause);
        if (btnPanelPlayPause != null) {
            btnPanelPlayPause.setOnClickListener(this);
        }
        btnPlayPause = findViewById(R.id.player_btn_play_pause);
        if (btnPlayPause != null) {
            btnPlayPause.setOnClickListener(this);
        }
        seekbarSmall = findViewById(R.id.player_seekbar);
        seekbarLarge = findViewById(R.id.player_large_seekbar);
        // Only user drags send a seek. The polling loop calls setProgress on this bar every tick,
        // and without the fromUser check each of those calls would go back to the service as a
        // SEEKBAR_PROGRESS_ACTION carrying the progress extra in milliseconds.
        seekbarLarge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    intentService.putExtra("progress", progress);
                    startService(intentService.setAction(Constants.ACTION.SEEKBAR_PROGRESS_ACTION));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //----------------------------------------------------------------------------------------
        // Set brand color on the over scroll glow effect
        //----------------------------------------------------------------------------------------
        brandGlowEffect(this, ContextCompat.getColor(this, R.color.col_main_accent));

        //----------------------------------------------------------------------------------------
        // Register Broadcast Receivers
        //----------------------------------------------------------------------------------------
        registerReceiver(mReceiverStopService, new IntentFilter("stopMain"));
        registerReceiver(mReceiverRequeryExternalStorage, new IntentFilter("requeryExternalStorage"));
        registerReceiver(mReceiverRequerySongListCursor, new IntentFilter("requerySongListCursor"));
        registerReceiver(mReceiverUpdateSongListView, new IntentFilter("updateSongListView"));
        registerReceiver(mReceiverUpdatePlayerUI, new IntentFilter("updatePlayerUI"));
        registerReceiver(updatePlaylistGridView, new IntentFilter("updatePlaylistGridView"));

        //----------------------------------------------------------------------------------------
        // Set volume stream to music
        //----------------------------------------------------------------------------------------
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //----------------------------------------------------------------------------------------
        // Initialize Buttons
        //----------------------------------------------------------------------------------------
        btnMenu = findViewById(R.id.main_btn_drawermenu);
        if (btnMenu != null) {
            btnMenu.setOnClickListener(this);
        }
        btnEqualizer = findViewById(R.id.main_btn_equalizer);
        if (btnEqualizer != null) {
            btnEqualizer.setOnClickListener(this);
        }
        btnSettings = findViewById(R.id.main_btn_settings);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(this);
        }
        btnAbout = findViewById(R.id.main_btn_info);
        if (btnAbout != null) {
            btnAbout.setOnClickListener(this);
        }

        //----------------------------------------------------------------------------------------
        // Initialize and set drawer adapter and listener
        //----------------------------------------------------------------------------------------
        List<DrawerItem> drawerItemList = new ArrayList<>();
        // Drawer items carry only an icon. Their insertion order defines the positions
        // selectFragment maps to pages: songs, albums, playlists, artists, the guitar icon for
        // genres, then files.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        drawerItemList.add(new DrawerItem(R.drawable.ic_songs));
        drawerItemList.add(new DrawerItem(R.drawable.ic_albums));
        drawerItemList.add(new DrawerItem(R.drawable.ic_playlists));
        drawerItemList.add(new DrawerItem(R.drawable.ic_artists));
        drawerItemList.add(new DrawerItem(R.drawable.ic_guitar));
        drawerItemList.add(new DrawerItem(R.drawable.ic_files));
        CustomDrawerAdapter customDrawerAdapter = new CustomDrawerAdapter(this, R.layout.drawer_item, drawerItemList);
        mDrawerList.setAdapter(customDrawerAdapter);
        // The clicked position goes straight to selectFragment, which also closes the drawer and
        // marks the row.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectFragment(position);
            }
        });

        //----------------------------------------------------------------------------------------
        // Initialize Fragments
        //----------------------------------------------------------------------------------------
        initFragments();

        // The content frame follows the drawer: it shifts right by the drawer width times the
        // slide offset, so a 300-pixel drawer half open moves it 150 pixels. The drawer is brought
        // to the front on every slide event, and each event also calls showAd and loadAd.
        final FrameLayout frameLayout = findViewById(R.id.content_frame);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                startAppAd.showAd();
                startAppAd.loadAd();
                super.onDrawerSlide(drawerView, slideOffset);
                float slideX = drawerView.getWidth() * slideOffset;
                frameLayout.setTranslationX(slideX);
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }
        });

        // The drawer opens on its own 200 ms after creation, through a Handler on the main thread,
        // so it runs after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }, 200);
    }

    //--------------------------------------------------------------------------------------------
    // Init Fragments
    //--------------------------------------------------------------------------------------------
    private void initFragments() {
        // All six fragments go into content_frame in one transaction and are hidden in a second
        // one. executePendingTransactions runs both at once, so every fragment is attached and
        // hidden before selectFragment shows the start page. Failures are logged, and the start
        // page is still selected.
        fragmentSongs = new FragmentSongs();
        fragmentAlbums = new FragmentAlbums();
        fragmentPlaylists = new FragmentPlaylists();
        fragmentArtists = new FragmentArtists();
        fragmentGenres = new FragmentGenres();
        fragmentFiles = new FragmentFiles();
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, fragmentSongs, "FragmentSongs");
            transaction.add(R.id.content_frame, fragmentAlbums, "FragmentAlbums");
            transaction.add(R.id.content_frame, fragmentPlaylists, "FragmentPlaylists");
            transaction.add(R.id.content_frame, fragmentArtists, "FragmentArtists");
            transaction.add(R.id.content_frame, fragmentGenres, "FragmentGenres");
            transaction.add(R.id.content_frame, fragmentFiles, "FragmentFiles");
            transaction.commit();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragmentFiles);
            transaction.hide(fragmentGenres);
            transaction.hide(fragmentArtists);
            transaction.hide(fragmentPlaylists);
            transaction.hide(fragmentAlbums);
            transaction.hide(fragmentSongs);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // The stored start page is a settings radio-button ID, mapped here to its drawer position.
        // An unknown or missing ID falls back to songs at position 0.
        int startPageId = preferenceHandler.getStartPage();
        switch (startPageId) {
            case R.id.dg_settings_rdb_songs:
                selectFragment(0);
                break;
            case R.id.dg_settings_rdb_albums:
                selectFragment(1);
                break;
            case R.id.dg_settings_rdb_playlists:
                selectFragment(2);
                break;
            case R.id.dg_settings_rdb_artists:
                selectFragment(3);
                break;
            case R.id.dg_settings_rdb_genre:
                selectFragment(4);
                break;
            case R.id.dg_settings_rdb_files:
                selectFragment(5);
                break;
            default:
                selectFragment(0);
                break;
        }
    }

    //--------------------------------------------------------------------------------------------
    // Select the Fragment
    //--------------------------------------------------------------------------------------------
    public void selectFragment(int position) {
        // update the main content by switching fragments
        switch (position) {
            // Each case switches to its page and then runs the ad check. A position outside 0 to 5
            // shows songs, yet the drawer below still marks the position that was passed in.
            case 0:
                switchFragment(fragmentSongs, "FragmentSongs");
                checkAdMobStatus();
                break;
            case 1:
                switchFragment(fragmentAlbums, "FragmentAlbums");
                checkAdMobStatus();
                break;
            case 2:
                switchFragment(fragmentPlaylists, "FragmentPlaylists");
                checkAdMobStatus();
                break;
            case 3:
                switchFragment(fragmentArtists, "FragmentArtists");
                checkAdMobStatus();
                break;
            case 4:
                switchFragment(fragmentGenres, "FragmentGenres");
                checkAdMobStatus();
                break;
            case 5:
                switchFragment(fragmentFiles, "FragmentFiles");
                checkAdMobStatus();
                break;
            default:
                switchFragment(fragmentSongs, "FragmentSongs");
                checkAdMobStatus();
                break;
        }

        // close the drawer, then update the selected item
        mDrawerLayout.closeDrawer(mDrawerList);
        // Marks the row as checked and scrolls it into view, so a start page chosen in settings is
        // highlighted as well.
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
    }

    //--------------------------------------------------------------------------------------------
    // Switch the Fragments
    //--------------------------------------------------------------------------------------------
    private void switchFragment(Fragment fragment, String tag) {
        // Does nothing when the target is already visible. Tapping the current page therefore
        // neither animates nor collapses the panel.
        if (!fragment.isVisible()) {
            if (!firstStart) {
                // Picks a random direction from 1 to 4 that differs from the last one. With
                // cubeDirection 3, draws of 3 repeat until another value, say 1, comes up. The
                // incoming and outgoing pages get the same direction so they animate together. The
                // very first switch skips this and only clears firstStart.
                int newDirection = cubeDirection;
                Random rand = new Random();
                while (newDirection == cubeDirection) {
                    newDirection = rand.nextInt(4) + 1;
                }
                cubeDirection = newDirection;
                changeCubeAnimation(fragment, tag, cubeDirection);
                Fragment active = getVisibleFragment();
                if (active != null) {
                    changeCubeAnimation(active, active.getTag(), cubeDirection);
                }
            } else {
                firstStart = false;
            }
            // In one commit, hides whatever page is visible and shows the target, or adds it under
            // its tag if it was never added. An expanded panel is then collapsed so the new page
            // is not covered.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (getVisibleFragment() != null) {
                transaction.hide(getVisibleFragment());
            }
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.content_frame, fragment, tag);
            }
            transaction.commit();
            if (mSlidingLayout != null && mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Get which Fragment is currently visible
    //--------------------------------------------------------------------------------------------
    private Fragment getVisibleFragment() {
        // Returns the first fragment the manager reports as visible, skipping null slots, or null
        // when none is visible. The result decides which page switchFragment hides and animates
        // out.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Object fragment : fragments) {
                if (fragment != null) {
                    Fragment f = (Fragment) fragment;
                    if (f.isVisible()) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------------------------
    // Sets the cube animation direction of the Fragment with the given tag
    //--------------------------------------------------------------------------------------------
    private void changeCubeAnimation(Fragment fragment, String tag, int direction) {
        // Dispatches on the tag because each page class has its own changeAnimDirection. The cast
        // follows the tag, so the tag must be the one the fragment was added under. Null arguments
        // and unknown tags are ignored.
        if (fragment != null && tag != null) {
            switch (tag) {
                case "FragmentSongs":
                    ((FragmentSongs) fragment).changeAnimDirection(direction);
                    break;
                case "FragmentAlbums":
                    ((FragmentAlbums) fragment).changeAnimDirection(direction);
                    break;
                case "FragmentPlaylists":
                    ((FragmentPlaylists) fragment).changeAnimDirection(direction);
                    break;
                case "FragmentArtists":
                    ((FragmentArtists) fragment).changeAnimDirection(direction);
                    break;
                case "FragmentGenres":
                    ((FragmentGenres) fragment).changeAnimDirection(direction);
                    break;
                case "FragmentFiles":
                    ((FragmentFiles) fragment).changeAnimDirection(direction);
                    break;
                default:
                    break;
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Adds a slide listener to the Sliding Layout that fades the bottom bar
    //--------------------------------------------------------------------------------------------
    private void runPanelSlideListenerOnThread() {
        // Adds a listener that fades the bottom bar as the panel opens and calls showAd and loadAd
        // on every slide event. The listener itself is added from a freshly started thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        startAppAd.showAd();
                        startAppAd.loadAd();
                        super.onPanelSlide(panel, slideOffset);
                        player_bottom_bar.setAlpha(1 - slideOffset);
                    }
                });
            }
        })
                .start();
    }

    //--------------------------------------------------------------------------------------------
    // Listens for onClick() events
    //--------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // A fresh flip animator is inflated on every click and used only by the buttons that
        // animate. Each animated action runs in onAnimationStart, so its effect begins with the
        // flip rather than after its 1000 ms.
        ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.flipping);
        switch (v.getId()) {
            case R.id.main_btn_drawermenu:
                checkAdMobStatus();
                mDrawerLayout.openDrawer(mDrawerList);
                break;
            case R.id.main_btn_equalizer:
                checkAdMobStatus();
                // Equalizer, settings and about share one pattern. When the service is bound, a
                // new thread posts the dialog back to the UI thread, and a failure to show it is
                // logged. When it is not bound, a snackbar reports it and no dialog opens.
                anim.setTarget(btnEqualizer);
                anim.setDuration(1000);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (musicSrv != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                DialogEqualizer dialogEqualizer = new DialogEqualizer();
                                                dialogEqualizer.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogEqualizer);
                                                dialogEqualizer.show(getSupportFragmentManager(), "Equalizer");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            showSnackToast(getString(R.string.main_service_null));
                        }
                    }
                });
                anim.start();
                break;
            case R.id.main_btn_settings:
                checkAdMobStatus();
                anim.setTarget(btnSettings);
                anim.setDuration(1000);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (musicSrv != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                DialogSettings dialogSettings = new DialogSettings();
                                                dialogSettings.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                                                dialogSettings.show(getSupportFragmentManager(), "Settings");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            showSnackToast(getString(R.string.main_service_null));
                        }
                    }
                });
                anim.start();
                break;
            case R.id.main_btn_info:
                checkAdMobStatus();
                anim.setTarget(btnAbout);
                anim.setDuration(1000);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (musicSrv != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                DialogAbout dialogAbout = new DialogAbout();
                                                dialogAbout.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                                                dialogAbout.show(getSupportFragmentManager(), "About");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            showSnackToast(getString(R.string.main_service_null));
                        }
                    }
                });
                anim.start();
                break;
            case R.id.player_panel_btn_play_pause:
                // Sends PLAY_PAUSE_ACTION only when the service holds a non-empty playing list;
                // otherwise a toast reports an empty library. The large player button uses the
                // same check. The icon is not changed here: the polling loop sets it from
                // isPlaying on its next tick.
                if (musicSrv != null && musicSrv.getPlayingSongList() != null && musicSrv.getPlayingSongList().size() != 0) {
                    startService(intentService.setAction(Constants.ACTION.PLAY_PAUSE_ACTION));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.service_empty_library), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.player_panel_open:
                checkAdMobStatus();
                if (mSlidingLayout != null && mSlidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;
            case R.id.player_panel_layout_close:
                checkAdMobStatus();
                if (mSlidingLayout != null && mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.player_panel_layout_menu:
                checkAdMobStatus();
                // Opens the actions dialog for the playing song, passing its ID narrowed to int
                // and MainActivity as the caller name. Nothing happens when no song is playing.
                if (musicSrv != null && musicSrv.getPlayingSong() != null) {
                    DialogActions dialogActions = DialogActions.newInstance((int) musicSrv.getPlayingSong().getID(), "MainActivity", null);
                    dialogActions.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                    dialogActions.show(getSupportFragmentManager(), "Actions");
                }
                break;
            case R.id.player_btn_shuffle:
                checkAdMobStatus();
                if (musicSrv == null) {
                    return;
                }
                // Turning shuffle off is immediate: the extra is set to false, the icon goes grey
                // and SHUFFLE_ACTION is sent. Turning it on waits for the flip to start, then
                // sends true. If repeat is on, the repeat icon is also greyed.
                if (musicSrv.isShuffleOn()) {
                    intentService.putExtra("shuffle", false);
                    btnShuffle.setImageResource(R.drawable.ic_shuffle_grey);
                    startService(intentService.setAction(Constants.ACTION.SHUFFLE_ACTION));
                } else {
                    anim.setTarget(btnShuffle);
                    anim.setDuration(1000);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            intentService.putExtra("shuffle", true);
                            btnShuffle.setImageResource(R.drawable.ic_shuffle);
                            if (musicSrv.isRepeatOn()) {
                                btnRepeat.setImageResource(R.drawable.ic_repeat_grey);
                            }
                            startService(intentService.setAction(Constants.ACTION.SHUFFLE_ACTION));
                        }
                    });
                    anim.start();
                }
                break;
            case R.id.player_btn_playlist:
                checkAdMobStatus();
                // The queue dialog opens without a service check, through a new thread that posts
                // the show back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogPlayerQueue dialogPlayerQueue = new DialogPlayerQueue();
                                dialogPlayerQueue.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogGeneral);
                                dialogPlayerQueue.show(getSupportFragmentManager(), "Player Queue");
                            }
                        });
                    }
                }).start();
                break;
            case R.id.player_btn_repeat:
                if (musicSrv == null) {
                    return;
                }
                // Mirrors the shuffle case. Turning repeat off is immediate with the repeat extra
                // set to false. Turning it on waits for the flip and greys the shuffle icon when
                // shuffle is on. Unlike shuffle, this button does not run the ad check.
                if (musicSrv.isRepeatOn()) {
                    intentService.putExtra("repeat", false);
                    btnRepeat.setImageResource(R.drawable.ic_repeat_grey);
                    startService(intentService.setAction(Constants.ACTION.REPEAT_ACTION));
                } else {
                    anim.setTarget(btnRepeat);
                    anim.setDuration(1000);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            intentService.putExtra("repeat", true);
                            btnRepeat.setImageResource(R.drawable.ic_repeat);
                            if (musicSrv.isShuffleOn()) {
                                btnShuffle.setImageResource(R.drawable.ic_shuffle_grey);
                            }
                            startService(intentService.setAction(Constants.ACTION.REPEAT_ACTION));
                        }
                    });
                    anim.start();
                }
                break;
            case R.id.player_skip_preview:
                // Previous and next are sent without checking the service or the playing list.
                // Both use intentService as created in onStart.
                startService(intentService.setAction(Constants.ACTION.PREV_ACTION));
                break;
            case R.id.player_btn_play_pause:
                if (musicSrv != null && musicSrv.getPlayingSongList() != null && musicSrv.getPlayingSongList().size() != 0) {
                    startService(intentService.setAction(Constants.ACTION.PLAY_PAUSE_ACTION));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.service_empty_library), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.player_skip_next:
                startService(intentService.setAction(Constants.ACTION.NEXT_ACTION));
                break;
        }
    }

    //--------------------------------------------------------------------------------------------
    // Starts service on onStart()
    //--------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // The body runs only once per instance, because intentService stays set afterwards. The
        // progress dialog shown here stays up until the service connects or the fragments finish
        // refreshing.
        if (intentService == null) {
            progressDialog = new SpotsDialog(this, R.style.ProgressDialogGeneral);
            progressDialog.setCancelable(false);
            progressDialog.show();
            intentService = new Intent(this, MusicService.class);
            // There are three ways to start. If the service is already running, it is bound, told
            // to play the launch file if there is one, and polling starts at once. If a launch
            // file resolves, startPlayingFromFileIntent starts the service and it is then bound.
            // Otherwise the service is bound and started with START_SERVICE_NORMAL, which also
            // happens when the file cannot be resolved.
            if (new Utilities().isServiceRunning(this)) {
                if (getIntent() != null && getIntent().getData() != null) {
                    startPlayingFromFileIntent(getIntent());
                }
                bindService(intentService, musicConnection, BIND_AUTO_CREATE);
                updateMediaStatus();
            } else if (getIntent() != null && getIntent().getData() != null && startPlayingFromFileIntent(getIntent())) {
                bindService(intentService, musicConnection, BIND_AUTO_CREATE);
            } else {
                intentService.setAction(Constants.ACTION.START_SERVICE_NORMAL);
                bindService(intentService, musicConnection, BIND_AUTO_CREATE);
                startService(intentService);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Stops the UI update thread on onPause()
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // Setting paused ends the polling loop at its next check, so the views are not updated
        // while the activity is in the background.
        startAppAd.onPause();
        paused = true;
    }

    //--------------------------------------------------------------------------------------------
    // Restarts the UI update thread on onResume()
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        startAppAd.onResume();
        // Restarts polling only after a pause. On the first resume paused is still false, and
        // polling is started instead by onServiceConnected or by onStart's running-service branch.
        if (paused) {
            paused = false;
            updateMediaStatus();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Stops the UI update thread + Saves last played ID and song list on onStop()
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Stops polling and saves playback state. The playing list is stored only when it is not
        // the whole library; a library list saves null instead. The playing song's ID is stored
        // narrowed to int. If there is no service or no playing song, the call throws inside the
        // try, the exception is logged, and super.onStop still runs.
        paused = true;
        // --------------------------------------------------------------------------------------
        // Save data to shared prefs
        // --------------------------------------------------------------------------------------
        try {
            if (musicSrv != null && musicSrv.getPlayingListType() != ListType.LIBRARY) {
                preferenceHandler.savedLastPlayedSongList(musicSrv.getPlayingSongList());
            } else {
                preferenceHandler.savedLastPlayedSongList(null);
            }
            preferenceHandler.saveLastSongId((int) musicSrv.getPlayingSong().getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    //--------------------------------------------------------------------------------------------
    // Stops the UI update thread + unRegister Receivers + Stop Service + Unbind Service on onDestroy()
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Stops the loop and unregisters the six receivers from onCreate. It then stops and
        // unbinds the service and drops the reference, so getMusicService returns null from here
        // on.
        paused = true;
        unregisterReceiver(mReceiverStopService);
        unregisterReceiver(mReceiverRequeryExternalStorage);
        unregisterReceiver(mReceiverRequerySongListCursor);
        unregisterReceiver(mReceiverUpdateSongListView);
        unregisterReceiver(mReceiverUpdatePlayerUI);
        unregisterReceiver(updatePlaylistGridView);
        stopService(intentService);
        unbindService(musicConnection);
        musicSrv = null;
        super.onDestroy();
    }

    //--------------------------------------------------------------------------------------------
    // Listens for new intent that starts playing 'Open with...' file
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a file opened while this instance already exists. onStart reads only
        // getIntent(), and its body runs once per instance.
        super.onNewIntent(intent);
        startPlayingFromFileIntent(intent);
    }

    //--------------------------------------------------------------------------------------------
    // Listens for 'Back' button and asks whether to close the app
    //--------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back never closes directly; it always goes through the confirmation dialog.
        showclose();
    }

    private void showclose() {

        // The positive button, labelled Rate, shows and loads an ad and then opens a view intent
        // whose URI is the applink string followed by this package name. The negative button,
        // labelled Yes, shows and loads an ad and then steps back. An expanded panel is collapsed
        // first. Otherwise a visible files page gets the back press, and only if it does not
        // handle it is the task moved to the back. The activity is not finished.
        new AlertDialog.Builder(this)
                .setTitle("Do you really want to shut down the app?")

                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        startAppAd.showAd();
                        startAppAd.loadAd();

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applink) + getPackageName())));


                    }

                })
                .setNegativeButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startAppAd.showAd();
                        startAppAd.loadAd();

                        if (mSlidingLayout != null && mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        } else {
                            FragmentFiles fragment = (FragmentFiles) getSupportFragmentManager().findFragmentByTag("FragmentFiles");
                            if (fragment != null && fragment.isVisible()) {
                                if (!fragment.onBackPressed()) {
                                    moveTaskToBack(true);
                                }
                            } else {
                                moveTaskToBack(true);
                            }
                        }
                    }

                }).show();

    }

    //--------------------------------------------------------------------------------------------
    // Listens for changes in Configuration
    //--------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Takes the system locale from the new configuration, through the API 24 path or the
        // legacy one, and makes it the default locale. It pushes the configuration into the base
        // resources, then relaunches this activity with Changed set to Language and no transition
        // animation.
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale.setDefault(utilities.getSystemLocale(newConfig));
        } else {
            Locale.setDefault(utilities.getSystemLocaleLegacy(newConfig));
        }
        getBaseContext().getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Changed", "Language");
        finish();
        startActivity(intent);
    }

    //--------------------------------------------------------------------------------------------
    // Getter - Service - Called from Fragments to retrieve the Music Service
    //--------------------------------------------------------------------------------------------
    public MusicService getMusicService() {
        // Callers reach the bound service through here. It is null before onServiceConnected and
        // after onDestroy, so callers must check for null.
        return musicSrv;
    }

    //--------------------------------------------------------------------------------------------
    // Handles the result of the storage permission request
    //--------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The request is made only from onServiceConnected, after musicSrv has been set. Only the
        // first result, the read permission, is checked. On grant, the service is told, songs are
        // fetched if it has none yet, visible pages refresh and polling starts. On denial, the
        // activity finishes with a toast.
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    musicSrv.setServiceHasPermission(true);
                    if (musicSrv.getUserSongList() == null) {
                        musicSrv.fetchUserSongs(true);
                    }
                    notifyFragmentsUpdateUI();
                    updateMediaStatus();
                } else {
                    finish();
                    Toast.makeText(this, getString(R.string.main_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Checks if READ & WRITE permissions are granted
    //--------------------------------------------------------------------------------------------
    public boolean hasReadPermission() {
        // True only when both read and write storage permissions are granted, the same pair
        // onServiceConnected checks and requests.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    //--------------------------------------------------------------------------------------------
    // Call the UI updates of the visible Fragment
    //--------------------------------------------------------------------------------------------
    public void notifyFragmentsUpdateUI() {
        // Refreshes whichever library pages are visible, each through its own method; the files
        // page is not among them. It also dismisses the startup progress dialog, so it must not
        // run before onStart has created it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.isVisible() && fragment instanceof FragmentSongs) {
                ((FragmentSongs) fragment).updateUI();
            }
            if (fragment != null && fragment.isVisible() && fragment instanceof FragmentAlbums) {
                ((FragmentAlbums) fragment).setAlbumsInGrid();
            }
            if (fragment != null && fragment.isVisible() && fragment instanceof FragmentPlaylists) {
                ((FragmentPlaylists) fragment).setPlaylistsInGrid();
            }
            if (fragment != null && fragment.isVisible() && fragment instanceof FragmentArtists) {
                ((FragmentArtists) fragment).setArtistsInListView();
            }
            if (fragment != null && fragment.isVisible() && fragment instanceof FragmentGenres) {
                ((FragmentGenres) fragment).setGenresInGrid();
            }
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Check if Media Player is readable
    //--------------------------------------------------------------------------------------------
    private boolean isMediaPlayerReadable() {
        // Guards each polling tick: the service, its media player and a playing song must all
        // exist before any position or ID is read.
        return musicSrv != null && musicSrv.getMediaPlayer() != null && musicSrv.getPlayingSong() != null;
    }

    //--------------------------------------------------------------------------------------------
    // Starts a new Thread to update UI according to the status of Media Player (an earlier one ends)
    //--------------------------------------------------------------------------------------------
    private void updateMediaStatus() {
        // Each call starts a new polling thread and stores it in updateThread. The loop runs while
        // not paused and only while it is still the stored thread, so a later call replaces an
        // earlier loop instead of adding a second one.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (!paused && Thread.currentThread() == updateThread) {
                    try {
                        // Ticks every 200 ms. The sleep comes first, so a new loop takes its first
                        // reading 200 ms after it starts.
                        Thread.sleep(200);
                        if (isMediaPlayerReadable()) {
                            try {
                                // Reads position and duration in milliseconds and derives the
                                // strings. Position 61000 and duration 180000 give a remaining
                                // time of 119000, shown with a leading '- '. A failure here is
                                // logged, and the tick continues with the values left by the
                                // previous tick.
                                intSongStreamPos = musicSrv.getSongStreamPosition();
                                intSongDuration = musicSrv.getSongDuration();
                                intRemainingTime = intSongDuration - intSongStreamPos;
                                songStreamPosition = utilities.convertTimeToString(intSongStreamPos);
                                songRemainingTime = "- " + utilities.convertTimeToString(intRemainingTime);
                                tempAudioId = musicSrv.getPlayingSong().getID();
                            } catch (Exception | Error e) {
                                e.printStackTrace();
                            }
                            // A changed song ID triggers the heavier work once per song: details
                            // and art are reloaded, and both bars get the new duration as their
                            // max, along with its text.
                            if (tempAudioId != songAudioId) {
                                songAudioId = tempAudioId;
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUISongDetails();
                                        seekbarSmall.setMax(intSongDuration);
                                        seekbarLarge.setMax(intSongDuration);
                                        songDuration = utilities.convertTimeToString(intSongDuration);
                                        txtSongDuration.setText(songDuration);
                                    }
                                });
                            }
                            // Progress and time texts are posted to each view's queue on every
                            // tick so the UI thread applies them. The values are read from the
                            // fields when the runnables run.
                            seekbarSmall.post(new Runnable() {
                                @Override
                                public void run() {
                                    seekbarSmall.setProgress(intSongStreamPos);
                                }
                            });
                            seekbarLarge.post(new Runnable() {
                                @Override
                                public void run() {
                                    seekbarLarge.setProgress(intSongStreamPos);
                                }
                            });
                            txtSongRemainingTime.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtSongRemainingTime.setText(songRemainingTime);
                                }
                            });
                            txtSongStreampos.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtSongStreampos.setText(songStreamPosition);
                                }
                            });
                            // The play/pause icons follow the service on every tick, which is why
                            // the click handlers never set them.
                            if (musicSrv.isPlaying()) {
                                btnPanelPlayPause.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnPanelPlayPause.setImageResource(R.drawable.ic_pause_main);
                                    }
                                });
                                btnPlayPause.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnPlayPause.setImageResource(R.drawable.ic_pause_player);
                                    }
                                });
                            } else {
                                btnPanelPlayPause.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnPanelPlayPause.setImageResource(R.drawable.ic_play_main);
                                    }
                                });
                                btnPlayPause.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnPlayPause.setImageResource(R.drawable.ic_play_player);
                                    }
                                });
                            }
                        }
                    } catch (InterruptedException | NullPointerException e) {
                        // An interruption or a null pointer ends only the current tick. The loop
                        // still stops only when paused is set or another thread replaces it.
                        e.printStackTrace();
                    }
                }
            }
        };
        updateThread = new Thread(runnable);
        updateThread.start();
    }

    //--------------------------------------------------------------------------------------------
    // Updates song details in UI
    //--------------------------------------------------------------------------------------------
    private void updateUISongDetails() {
        // Queries MediaStore off the UI thread for the song in songAudioId, read when the thread
        // runs, and posts title, artist, album and cover to the views. An empty result leaves the
        // views as they are. The cursor is closed whenever the query returned one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // loadSongCursor takes the ID as a string. The query runs on this background
                // thread, so the UI thread does not wait on it.
                Cursor cursor = cursorHandler.loadSongCursor(String.valueOf(songAudioId));
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        final String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        final String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        final String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        Long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                        final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtSongTitle.setText(title);
                                txtSongTitle.setHorizontallyScrolling(true);
                                txtSongTitle.setSelected(true);
                                // The large title joins artist and title, so artist A and title B
                                // give 'A - B'. Both title views are set to scroll horizontally
                                // and marked selected.
                                txtSongTitleInfo.setText(artist + " - " + title);
                                txtSongTitleInfo.setHorizontallyScrolling(true);
                                txtSongTitleInfo.setSelected(true);
                                txtSongAlbumInfo.setText(album);
                                txtArtist.setText(artist);
                                setAlbumImageUri(path, albumArtUri);
                            }
                        });
                    }
                    cursor.close();
                }
            }
        }).start();
    }

    //--------------------------------------------------------------------------------------------
    // Sets the correct image per song
    //--------------------------------------------------------------------------------------------
    private void setAlbumImageUri(String songPath, Uri albumArt) {
        // Clears both images first, so the previous song's art does not stay on screen while the
        // new art loads.
        imgAlbumArtPlayer.setImageBitmap(null);
        imgAlbumArtPanel.setImageBitmap(null);
        byte[] data = null;
        // With the ID3 cover setting on, the picture embedded in the file is read. It is used only
        // when present, while a song is playing, and if decoding does not throw. A thrown decode
        // error resets data to null so the Glide path below runs.
        if (preferenceHandler.getSettingsShowID3Cover()) {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(songPath);
                data = mmr.getEmbeddedPicture();
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data != null && musicSrv.getPlayingSong() != null) {
                try {
                    if (tempBitmap != null) {
                        // The previous cover is recycled before the new one is decoded. tempBitmap
                        // is the only reference this class keeps, and both views receive the new
                        // bitmap right after.
                        tempBitmap.recycle();
                    }
                    tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_image_fade_in);
                    imgAlbumArtPanel.setImageBitmap(tempBitmap);
                    imgAlbumArtPanel.setAnimation(animation);
                    imgAlbumArtPlayer.setImageBitmap(tempBitmap);
                    imgAlbumArtPlayer.setAnimation(animation);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    data = null;
                }
            }
        }
        // Glide loads the MediaStore cover when the setting is off or no embedded picture was
        // used, first showing a thumbnail at 0.9 of full size. Only the player view falls back to
        // the ic_music_cube drawable on error; the panel view stays empty.
        if (!preferenceHandler.getSettingsShowID3Cover() || data == null) {
            try {
                Glide.with(this).load(albumArt).asBitmap().thumbnail(0.9f).error(R.drawable.ic_music_cube).animate(R.anim.anim_image_fade_in).into(imgAlbumArtPlayer);
                Glide.with(this).load(albumArt).asBitmap().thumbnail(0.9f).animate(R.anim.anim_image_fade_in).into(imgAlbumArtPanel);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Shows a SnackBar Toast
    //--------------------------------------------------------------------------------------------
    public void showSnackToast(String message) {
        // Shows the message as a short snackbar on the player's coordinator layout.
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    //--------------------------------------------------------------------------------------------
    // Starts playing from 'Open with...' file
    //--------------------------------------------------------------------------------------------
    private boolean startPlayingFromFileIntent(Intent intent) {
        // Resolves the opened URI to a MediaStore audio ID and asks the service to play that
        // single song. A file URI is matched by its path, and any other scheme by the full URI
        // string. Returns true only when START_SERVICE_SINGLE was sent. A null intent, missing
        // data or any exception gives false.
        if (intent != null) {
            try {
                if (intent.getData() != null) {
                    Uri uri = intent.getData();
                    if (uri != null && uri.toString().length() > 0) {
                        String scheme = uri.getScheme();
                        String filename;
                        if ("file".equals(scheme)) {
                            filename = uri.getPath();
                        } else {
                            filename = uri.toString();
                        }
                        // The lookup returns -1 when no audio entry matches, which shows a toast.
                        // Any other value travels as the audioId extra on the shared command
                        // intent.
                        int audioId = cursorHandler.getAudioIdByPath(filename);
                        if (audioId != -1) {
                            intentService.putExtra("audioId", audioId);
                            startService(intentService.setAction(Constants.ACTION.START_SERVICE_SINGLE));
                            return true;
                        } else {
                            Toast.makeText(this, "File can not be played", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver - mReceiverStopService
    //--------------------------------------------------------------------------------------------
    // Closes this activity and the ones below it with the same affinity
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiverStopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing leads to onDestroy, which unregisters the receivers and stops and unbinds
            // the service.
            finishAffinity();
        }
    };

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver - mReceiverRequeryExternalStorage
    //--------------------------------------------------------------------------------------------
    // Fetches user songs again if they were already loaded
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiverRequeryExternalStorage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches songs again only when a song list already exists; before the first load the
            // broadcast is ignored.
            if (musicSrv != null && musicSrv.getUserSongList() != null) {
                musicSrv.fetchUserSongs(false);
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver - mReceiverUpdateSongListView
    //--------------------------------------------------------------------------------------------
    // Updates the visible songs list
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiverUpdateSongListView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isVisible() && fragment instanceof FragmentSongs) {
                    ((FragmentSongs) fragment).updateUI();
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver - mReceiverRequerySongListCursor
    //--------------------------------------------------------------------------------------------
    // Updates the visible songs list after a requery
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiverRequerySongListCursor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same refresh as the updateSongListView receiver: only a visible songs page is
            // updated.
            FragmentManager fragmentManager = getSupportFragmentManager();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isVisible() && fragment instanceof FragmentSongs) {
                    ((FragmentSongs) fragment).updateUI();
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver - mReceiverUpdatePlayerUI
    //--------------------------------------------------------------------------------------------
    // Refreshes the song details shown in the player
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver mReceiverUpdatePlayerUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the details for songAudioId, which the polling loop keeps current. It does
            // not change the seek bars' max.
            updateUISongDetails();
        }
    };

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver - updatePlaylistGridView
    //--------------------------------------------------------------------------------------------
    // Updates the visible Playlist grid
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver updatePlaylistGridView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Only a visible playlists page is refreshed, through setPlaylistsInGrid.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isVisible() && fragment instanceof FragmentPlaylists) {
                    ((FragmentPlaylists) fragment).setPlaylistsInGrid();
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // Service Connection - musicConnection
    //--------------------------------------------------------------------------------------------
    // Binds the music service
    //--------------------------------------------------------------------------------------------
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is MusicService.MusicBinder, so the cast gives direct access to the
            // service object. With both storage permissions granted, polling starts and the
            // shuffle icon follows the service. Without them, permission is requested and polling
            // waits for onRequestPermissionsResult.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicSrv = binder.getService();
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                updateMediaStatus();
                if (musicSrv != null && musicSrv.isShuffleOn()) {
                    if (btnShuffle != null) {
                        btnShuffle.setImageResource(R.drawable.ic_shuffle);
                    }
                }
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
            }
            // The progress dialog from onStart is dismissed here whatever the permission outcome.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    //--------------------------------------------------------------------------------------------
    // brandGlowEffect
    //--------------------------------------------------------------------------------------------
    // Sets brand color to over scroll effect
    //--------------------------------------------------------------------------------------------
    private static void brandGlowEffect(Context context, int brandColor) {
        // On Lollipop and later, an EdgeEffect is created with the brand colour. On older
        // versions, the platform's overscroll glow and edge drawables are looked up by name in the
        // android package and given a MULTIPLY colour filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EdgeEffect edgeEffectTop = new EdgeEffect(context);
            edgeEffectTop.setColor(brandColor);
        } else {
            int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
            androidGlow.setColorFilter(brandColor, PorterDuff.Mode.MULTIPLY);
            int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
            Drawable androidEdge = ContextCompat.getDrawable(context, edgeDrawableId);
            androidEdge.setColorFilter(brandColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}

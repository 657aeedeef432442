/*
 * Runs music playback as a foreground Android service that owns one MediaPlayer, its equalizer,
 * bass boost and virtualizer effects, a media session, audio focus, a foreground notification and
 * a home screen widget. Commands arrive as intent actions in onStartCommand or as direct calls
 * through the binder. The intent actions come from notification and widget buttons, from media
 * keys via the session callback, and from headset events. Playback commands end in playSong,
 * playNext, playPrev, pausePlayer or playAfterPause, which move songIndex over playingSongList;
 * playSong only sets the source and starts asynchronous preparation, onPrepared starts sound and
 * refreshes every surface, and onCompletion advances. Song lists load off the main thread in two
 * AsyncTasks, and a play, next or previous command that arrives before any list exists is kept in
 * actionAfterLoad and resent once loading finishes.
 */
package com.pelnotra.mp3player64.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.NotificationTarget;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.CursorHandler;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.receiver.HeadPhonesReceiver;
import com.pelnotra.mp3player64.receiver.MusicWidgetProvider;
import com.pelnotra.mp3player64.receiver.SleepTimer;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.ListType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The service is its own prepared, error, completion and audio focus listener, so player and focus
 * events arrive in the methods below rather than in separate objects.
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Left and right volume, on the player's 0 to 1 scale, used while another app holds focus with
     * ducking allowed; onGainedAudioFocus restores 1.0.
     */
    private static final float DUCK_VOLUME = 0.1f;
    // Media player
    private MediaPlayer mPlayer;

    // states
    private boolean isDataUriSetOnMPlayer = false;
    /**
     * Last known position in milliseconds: getSongStreamPosition refreshes it only while playing,
     * seek stores its target and playSong sets it to 0. isDataUriSetOnMPlayer, above, becomes true
     * after a successful setDataSource, is cleared by a failed source and on completion, and
     * decides whether playAfterPause may resume or must call playSong.
     */
    private int mPlayerPositionStream = 0;

    //state of player
    private State mState = State.Retrieving;

    //persistent binder
    private final IBinder musicBind = new MusicBinder();

    // Song and list data
    private List<Song> playingSongList; //list of songs currently played
    /**
     * Set only through setPlayingSongByAudioId, which queries cursorHandler with the id of a queue
     * entry; the notification, widget and session updates read it.
     */
    private Song playingSong; //the currently played a song is set to this object
    /**
     * SINGLE, LIBRARY or LAST_PLAYED when set in this file, or whatever a bound client passes to
     * setPlayingSongList.
     */
    private ListType playingListType; //type of the play
    /**
     * playNext and playPrev wrap this within 0 to size minus 1; setSongIndex does no check, so
     * callers must pass a valid index before playSong reads playingSongList.get(songIndex).
     */
    private int songIndex; //index in playingSongList
    /**
     * Holds the raw intent action string; playActionAfterLoad resends it and then sets it to null
     * so it runs once.
     */
    private String actionAfterLoad; //play, next or prev that came before the song list was loaded

    // playback modes
    private boolean repeatOn = false; //Is repeat button toggled
    /**
     * repeatOn and shuffleOn are kept mutually exclusive, because each setter clears the other
     * flag.
     */
    private boolean shuffleOn = false; //Is shuffle button toggled

    // EQ
    private Equalizer mEqualizer;//Andoid Equalizer
    /**
     * Attached to the same audio session as mEqualizer in initEqualizer.
     */
    private BassBoost mBassboost;
    /**
     * The three effects are enabled and disabled together by setEqualizerSettingsEnabled and
     * onCompletion.
     */
    private Virtualizer mVirtualizer;
    /**
     * Changed only by setEqualizerSettingsEnabled once every effect exists; playSong reapplies it
     * before each prepare because onCompletion disables the effects.
     */
    private boolean userEnabledEQ = false; //setting for the equalizer

    // user songs
    private List<Song> userSongList; //Store songs that fetched from user content

    // helpers classes
    private PreferenceHandler preferenceHandler;
    /**
     * Used for media store lookups by audio id and for the full library list in FetchUserSongs.
     */
    private CursorHandler cursorHandler;

    // handler for permission
    private boolean serviceHasPermission = false;

    // MediaSession
    private MediaSessionCompat mediaSession;

    // AudioFocus
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Set in onCreate just before the first tryToGetAudioFocus; the focus helpers check it for
     * null.
     */
    private AudioManager mAudioManager;

    // headphones
    private HeadPhonesReceiver headPhonesReceiver;

    // Notifications
    private NotificationCompat.Builder notiBuilder;
    /**
     * Posts the rebuilt notification under the foreground id in updateNotifications.
     */
    private NotificationManager mNM;
    /**
     * The last built notification; rebuilt from notiBuilder on every play, pause and update so
     * changes to the custom views reach the status bar.
     */
    private Notification status;
    /**
     * Collapsed notification layout; updateNotifications changes this same instance, so each
     * change stays until overwritten.
     */
    private RemoteViews contentView;
    /**
     * Expanded layout; it alone shows the album name.
     */
    private RemoteViews bigContentView;
    /**
     * Glide target that draws 64 pixel album art into contentView and reposts the notification.
     */
    private NotificationTarget notificationTargetSmall;
    /**
     * Glide target for the 128 pixel art in the expanded layout.
     */
    private NotificationTarget notificationTargetBig;

    // Home screen widget
    private RemoteViews widgetViews;
    /**
     * Names every MusicWidgetProvider instance, so one updateAppWidget call with it updates all
     * placed widgets.
     */
    private ComponentName thisWidget;
    /**
     * Glide target that draws album art into the widget views.
     */
    private AppWidgetTarget appWidgetTarget;
    /**
     * Pushes widgetViews to the widgets in initWidget and updateNotifications.
     */
    private AppWidgetManager mWidgetManager;

    // sleep timer
    private SleepTimer sleepTimer;

    /**
     * Service lifecycle methods *
     */

    @Override
    public void onCreate() {

        // The order below matters: initMusicPlayer must come before initEqualizer, which attaches
        // effects to the player's audio session, and initMediaSession must come before
        // initNotification, which reads the session token.
        super.onCreate();

        //Check permission
        requestUserPermission();

        // initialisations
        initMusicPlayer();

        // Equalizer
        initEqualizer();

        // Media session
        if (mediaSession == null) {
            // onStartCommand can run onCreate again when the player is gone; this check and the
            // one for the headset receiver stop a second session or a second registration.
            initMediaSession();
        }

        // audiomanager for granting request music focus
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for focus at startup, before any song is chosen.
        tryToGetAudioFocus();

        //set notification and widget
        initNotification();
        // The widget is built after the notification but both are refreshed together by
        // updateNotifications.
        initWidget();

        // headphones receiver
        if (headPhonesReceiver == null) {
            // Listens for ACTION_HEADSET_PLUG broadcasts; onDestroy unregisters it.
            headPhonesReceiver = new HeadPhonesReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headPhonesReceiver, intentFilter);
        }

        // helpers
        preferenceHandler = new PreferenceHandler(this);
        // Both helpers are created after the notification and widget, which is why other paths
        // check preferenceHandler for null.
        cursorHandler = new CursorHandler(this);

        // sleep timer handler & set if exists saved timer
        sleepTimer = new SleepTimer();
        // A failure re-arming the saved timer is only logged, so the shuffle mode below is still
        // restored.
        try {
            // A saved time of 0 hours and 0 minutes means no timer; any other value re-arms it,
            // for example 1 hour and 0 minutes calls setSleepTimer(1, 0).
            if (preferenceHandler.getSleepTimeHour() != 0 || preferenceHandler.getSleepTimeMinutes() != 0) {
                setSleepTimer(preferenceHandler.getSleepTimeHour(),
                        preferenceHandler.getSleepTimeMinutes());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        //set shuffle mode
        setShuffleOn(preferenceHandler.getShuffleModeWasOn());
    }

    /**
     * Handle the action sent with the start intent
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Because onStartCommand returns START_STICKY, the system can restart the service with a
        // null intent; such a restart does no work and asks for no further restarts.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // intent extras
        Bundle extras = null;
        // extras stays null for intents without extras, and every case that reads them checks for
        // that.
        if (intent.getExtras() != null) {
            extras = intent.getExtras();
        }

        // Initialise player
        if (mPlayer == null) {
            // relaxResources on STOP_SERVICE sets mPlayer to null; if this instance then gets
            // another command, onCreate rebuilds player, effects, session, notification and
            // widget.
            onCreate();
        }

        // The action must not be null, since a switch on a null String throws
        // NullPointerException.
        switch (intent.getAction()) {

            // Picks the starting queue from saved or library songs without playing anything.
            case Constants.ACTION.START_SERVICE_NORMAL:

                // load service normally
                loadSongsOnStartUp();

                break;

            // Builds a one-song queue from the audioId extra. A missing extra fails when unboxed
            // to int, and that exception is caught and logged below.
            case Constants.ACTION.START_SERVICE_SINGLE:

                // Start the service with a song id
                try {
                    // make sure list of user songs has been created
                    if (userSongList == null) {
                        // Fills userSongList in the background without touching the queue, because
                        // setToQueue is false.
                        fetchUserSongs(false);
                    }
                    if (extras != null) {
                        int audioId = (int) extras.get("audioId");
                        List<Song> oneSongList = new ArrayList<>();
                        oneSongList.add(cursorHandler.getSongByAudioId(audioId));
                        // The new list replaces any current queue, and setSongIndex(0) points at
                        // its only song.
                        setPlayingSongList(oneSongList, ListType.SINGLE);
                        setSongIndex(0);
                        // playSong is posted 200 ms later on the main thread, so it runs after
                        // this method has returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playSong();
                            }
                        }, 200);
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                break;

            // Pushes the current song and play state to a newly placed widget; with no song
            // nothing is sent.
            case Constants.ACTION.WIDGET_ENABLED:

                if (getPlayingSong() != null) {
                    updateNotifications("update", getPlayingSong(), isPlaying());
                }
                break;

            case Constants.ACTION.PLAY_ONLY:

                // Only resumes a player that has a source and is paused; otherwise the key is
                // ignored, unlike PLAY_PAUSE_ACTION, which falls back to playSong.
                if ((mPlayer != null) && (isDataUriSetOnMPlayer) && (!isPlaying())) {
                    playAfterPause();
                }
                break;

            case Constants.ACTION.PAUSE_ONLY:

                // Pauses only a playing player, so a pause key never toggles into play.
                if (isPlaying()) {
                    pausePlayer();
                }

                break;

            // With no queue, the action is stored and loading starts; loading is asynchronous, so
            // the toggle below still runs now. playAfterPause then reaches playSong, which sets no
            // source because the list is null, and playActionAfterLoad resends the action once a
            // list exists.
            case Constants.ACTION.PLAY_PAUSE_ACTION:

                // play song
                if (getPlayingSongList() == null && serviceHasPermission) {
                    actionAfterLoad = intent.getAction();
                    loadSongsOnStartUp();
                }
                if (isPlaying()) {
                    pausePlayer();
                } else {
                    playAfterPause();
                }
                break;

            // Resumes only when the headset preference says to start playing on plug.
            case Constants.ACTION.HEADSET_PLUGGED:

                if ((preferenceHandler != null) && (preferenceHandler.getHeadsetPluggedStartPlaying())) {
                    playAfterPause();
                    updateMediaSessionMetaData();
                }

                break;

            // Same as the headset case, using the Bluetooth preference.
            case Constants.ACTION.BLUETOOTH_PLUGGED:

                if ((preferenceHandler != null) && (preferenceHandler.getBluetoothPluggedStartPlaying())) {
                    playAfterPause();
                    updateMediaSessionMetaData();
                }

                break;

            // playPrev runs at once; with no list yet it does nothing, and the stored action is
            // replayed after loading.
            case Constants.ACTION.PREV_ACTION:

                // play previous song
                if (getPlayingSongList() == null && serviceHasPermission) {
                    actionAfterLoad = intent.getAction();
                    loadSongsOnStartUp();
                }
                playPrev();

                break;

            // As with previous, playNext does nothing until a list exists, then the stored action
            // replays it.
            case Constants.ACTION.NEXT_ACTION:

                // play next song
                if (getPlayingSongList() == null && serviceHasPermission) {
                    actionAfterLoad = intent.getAction();
                    loadSongsOnStartUp();
                }
                playNext();

                break;

            // The 'repeat' extra must hold a boolean; setRepeatOn also turns shuffle off.
            case Constants.ACTION.REPEAT_ACTION:

                // set repeat mode
                if (extras != null) {
                    boolean repeatOn = (boolean) extras.get("repeat");
                    setRepeatOn(repeatOn);
                }

                break;

            // The 'shuffle' extra must hold a boolean; setShuffleOn also turns repeat off.
            case Constants.ACTION.SHUFFLE_ACTION:

                // set shuffle mode
                if (extras != null) {
                    boolean shuffleOn = (boolean) extras.get("shuffle");
                    setShuffleOn(shuffleOn);
                }

                break;

            // 'progress' is a position in milliseconds handed to MediaPlayer.seekTo through seek.
            case Constants.ACTION.SEEKBAR_PROGRESS_ACTION:

                // seek to the position sent with the intent
                if (extras != null) {
                    int progress = (int) extras.get("progress");
                    seek(progress);
                }

                break;

            // Releases player, session and effects, removes the foreground notification and stops
            // the service, then sends the 'stopMain' broadcast.
            case Constants.ACTION.STOP_SERVICE:

                // set player to null and stop service and notify activity
                relaxResources();
                stopForeground(true);
                stopSelf();
                sendBroadcast(new Intent("stopMain"));
                break;

            default:
                break;
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled at the top.
        return START_STICKY;
    }

    /**
     * Load a list of songs for the user to player when the user
     * launches the app (if permission has already been granted)
     */
    private void loadSongsOnStartUp() {

        // Without permission nothing loads. With a saved last-played list, that list becomes the
        // queue and the library is fetched only to fill userSongList; otherwise the library itself
        // becomes the queue.
        if (serviceHasPermission) {

            //First check if last played songs exist and loaded it
            if ((preferenceHandler.getLastPlayedSongList() != null)) {
                // FetchLastPlayedSongs falls back to fetchUserSongs(true) when the saved list
                // turns out null or empty.
                fetchLastPlayedSongs();
                fetchUserSongs(false);
            } else { //Load all user songs on start and set this list to queue
                fetchUserSongs(true);
            }
        }
    }

    /**
     * Every client gets the same MusicBinder, whose getService returns this instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return musicBind;
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Resets the widget to its idle texts and unregisters the headset receiver before releasing
     * playback resources and audio focus.
     */
    @Override
    public void onDestroy() {

        // reset widget
        updateNotifications("stop", null, false);
        // unregister headset
        unregisterReceiver(headPhonesReceiver);
        // set state to stopped and release resources
        mState = State.Stopped;

        // A failure while cancelling the alarm or saving shuffle is only logged, so relaxResources
        // and giveUpAudioFocus below still run.
        try {
            // cancel alarm if exists, save shuffle state
            if (sleepTimer != null && isSleepTimerActivated()) {
                // Cancels the sleep alarm only when a non-zero time is saved in preferences.
                sleepTimer.cancelAlarm(this);
            }
            // Saved here so onCreate can restore shuffle through setShuffleOn at the next start.
            preferenceHandler.saveShuffleModeWasOn(isShuffleOn());
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // release resources
        relaxResources();
        giveUpAudioFocus();
    }

    /**
     * Release player, media session and audio effects
     */
    private void relaxResources() {

        // stop and release player
        if (mPlayer != null) {
            // The player is stopped, released and set to null, so isPlaying, seek and
            // getMediaPlayer treat it as gone and onStartCommand rebuilds it.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        // stop mediaSession
        if (mediaSession != null) {
            mediaSession.release();
            // Set to null so that onCreate creates a new session when it runs again.
            mediaSession = null;
        }

        // release Equalizer and BassBoost and virtualizer
        if (mEqualizer != null) {
            // The effect fields are released but keep their references, unlike the player and
            // session; initEqualizer replaces them when onCreate runs again.
            mEqualizer.release();
        }
        if (mBassboost != null) {
            mBassboost.release();
        }
        if (mVirtualizer != null) {
            mVirtualizer.release();
        }
    }

    /**
     * Initialise the music player and its listeners
     */
    private void initMusicPlayer() {

        // new player object and initial data
        mPlayer = new MediaPlayer();
        // songIndex returns to 0 whenever a new player is built.
        songIndex = 0;
        // A partial wake lock keeps the CPU running while playing with the screen off; this needs
        // the WAKE_LOCK permission.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The music stream matches the stream used in requestFocus.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // player listeners
        mPlayer.setOnPreparedListener(this);
        // Completion and error callbacks drive the move to the next song.
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * prepping the player is asynchronous. Once it is prepared, this
     * method starts the song playing, saves it as recently played and
     * updates the notification, widget and media session
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        // update state (ready for some action!)
        mState = State.Playing;
        // Preparation has finished, so starting here is the only point where a newly loaded song
        // begins to sound.
        configAndStartMediaPlayer();
        if (getPlayingSong() != null) {
            // The song is saved as recently played only once it really starts.
            preferenceHandler.savedRecentlyPlayedSong(getPlayingSong());
        }
        // isPlaying() is true at this point, so the notification and widget show the pause icon
        // along with the new texts.
        updateNotifications("update", getPlayingSong(), isPlaying());
        updateMediaSessionMetaData();
    }

    /**
     * Once song track is completed decide what do next
     * if repeat mode is on then play the song from the start
     * if shuffle mode is on then pick a random song from the list
     * if not then move forward in the list
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Reset media player
        try {

            // A player reporting position 0 is not reset here; playSong resets it anyway before
            // loading the next source.
            if (mp.getCurrentPosition() > 0) {
                mp.reset(); //sets mediaPlayer to uninitialised state
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        // Effects are switched off between songs; playSong turns them back on according to
        // userEnabledEQ.
        try {
            // Disable Equalizer Settings
            if (mEqualizer != null) {
                mEqualizer.setEnabled(false);
            }
            if (mBassboost != null) {
                mBassboost.setEnabled(false);
            }
            if (mVirtualizer != null) {
                mVirtualizer.setEnabled(false);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        // Start playing the next song
        isDataUriSetOnMPlayer = false;
        // Clearing the flag first makes any play command before the next source go through
        // playSong instead of calling start on an unprepared player. With repeat on, playNext
        // keeps songIndex, so the same song plays again.
        playNext();
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, which moves on to the next song.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Player has run into an issue, reset it
        mp.reset();
        mState = State.Stopped;
        return false;
    }

    /**
     * Play a song from the song list at `songIndex` position
     */
    public void playSong() {

        // Stop player and reset
        try {
            // The reset puts the player back in the idle state that setDataSource needs; errors
            // are only logged.
            mPlayer.reset();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // The stored position restarts at 0 for every new song.
        mPlayerPositionStream = 0;

        // select a song from list and send to mPlayer
        if ((playingSongList != null) && (playingSongList.size() > 0)) {

            // Set the new data source
            try {
                // The URI is the media store id appended to the external audio URI, for example id
                // 42 gives that URI followed by /42. A songIndex outside the list throws here and
                // ends in the toast branch.
                setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                long currSong = playingSong.getID();
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        currSong);
                mPlayer.setDataSource(getApplicationContext(), trackUri);
                isDataUriSetOnMPlayer = true;
            } catch (Exception e) {
                // error setting data source
                Toast.makeText(this, getString(R.string.service_error_source), Toast.LENGTH_LONG).show();
                // Returning leaves the player idle with the flag false, so the next play command
                // retries playSong.
                isDataUriSetOnMPlayer = false;
                return;
            }
            // Request AudioFocus
            tryToGetAudioFocus();

            // set equalizer settings and BassBooost
            setEqualizerSettingsEnabled(userEnabledEQ);

            // reset to preparing state
            mState = State.Preparing;

            // prepare the song asynchronously, using the 'OnPrepared callback'
            try {
                // prepareAsync returns at once and playback begins in onPrepared; while preparing,
                // isPlaying() stays false.
                mPlayer.prepareAsync();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The button for previous song has been pressed
     * play the previous song or loop back to the end of the playlist
     */
    private void playPrev() {

        // Without permission only a toast is shown.
        if (!serviceHasPermission) {
            showPermissionDeniedToast();
        } else {
            if (isSongListSet()) {
                // Wraps below zero to the last index, for example with 5 songs index 0 becomes 4;
                // repeat and shuffle have no effect here.
                songIndex--;
                if (songIndex < 0) {
                    songIndex = playingSongList.size() - 1;
                }
                playSong();
            }
        }
    }

    /**
     * The button for next song has been pressed
     * Also is triggered once the current song has been completed
     * <p/>
     * a. if repeat mode is on the same song will repeat
     * b. otherwise
     * 1. if shuffle mode is on a random song will be selected
     * 2. else the next song will be selected by incrementing index
     */
    public void playNext() {

        // Without permission only a toast is shown; without a queue nothing happens.
        if (!serviceHasPermission) {
            showPermissionDeniedToast();
        } else {
            if (isSongListSet()) {
                // Shuffle draws until the new index differs from the current one, for example with
                // 3 songs and index 1 only a draw of 0 or 2 ends the loop. An out-of-range
                // songIndex fails the loop test at once and is kept, and a one-song list skips
                // shuffle.
                if (shuffleOn && playingSongList.size() > 1) {
                    Random rand = new Random();
                    try {
                        int newSong = songIndex;
                        while (newSong == songIndex && songIndex >= 0 && songIndex <= playingSongList.size() - 1) {
                            newSong = rand.nextInt(playingSongList.size());
                        }
                        songIndex = newSong;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only with both modes off does the index advance, wrapping past the end to 0, for
                // example index 4 of 5 becomes 0. Repeat keeps the index so the same song plays
                // again, and shuffle keeps the random pick made above.
                if ((!repeatOn) && (!shuffleOn)) {
                    songIndex++;
                    if (songIndex >= playingSongList.size()) {
                        songIndex = 0;
                    }
                }
                // playSong loads and prepares the chosen index from the start of the track.
                playSong();
            }
        }
    }

    /**
     * API method to pause the player
     */
    private void pausePlayer() {

        // Only the Playing state is paused, but the notification, widget and session are refreshed
        // in every case, so the buttons show play even if nothing was playing.
        if (mState == State.Playing) {

            // set state to Paused and pause the media player
            mState = State.Paused;
            mPlayer.pause();
        }
        // update notification UI
        updateNotifications("pause", null, false);
        updateMediaSessionMetaData();
    }

    /**
     * API method to continue playing the player after pausing
     */
    private void playAfterPause() {

        // Without permission only a toast is shown.
        if (!serviceHasPermission) {
            showPermissionDeniedToast();
        } else {
            // Resuming needs a source already set; otherwise playSong loads the song at songIndex
            // from the start. start is called whatever mState holds, so this also resumes after a
            // focus loss.
            if ((mPlayer != null) && (isDataUriSetOnMPlayer)) {
                mState = State.Playing;
                mPlayer.start();
                // The 'play' action swaps only the play button icon; texts and art keep their last
                // values.
                updateNotifications("play", null, true);
                updateMediaSessionMetaData();
            } else {
                playSong();
            }
        }
    }

    /**
     * Set the media player progress to the posn
     *
     * @param posn The position that the progress will be set
     */
    private void seek(int posn) {

        // Storing posn keeps getSongStreamPosition right while paused, since it reads the player
        // only while playing.
        if ((mPlayer != null) && (playingSong != null)) {
            mPlayer.seekTo(posn);
            mPlayerPositionStream = posn;
        }
    }

    /**
     * Public Service methods *
     */

    public Song getPlayingSong() {
        // Null until a queue is loaded or a song is played.
        return playingSong;
    }

    public ListType getPlayingListType() {
        return playingListType;
    }

    /**
     * Returns mPlayer as it stands, which is null after relaxResources.
     */
    public MediaPlayer getMediaPlayer() {
        return (mPlayer != null) ? mPlayer : null;
    }

    public boolean isRepeatOn() {
        return repeatOn;
    }

    /**
     * Any call clears shuffle, even setRepeatOn(false).
     */
    private void setRepeatOn(boolean repeatOn) {
        this.repeatOn = repeatOn;
        shuffleOn = false;
    }

    public boolean isShuffleOn() {
        return shuffleOn;
    }

    /**
     * Any call clears repeat, even setShuffleOn(false).
     */
    private void setShuffleOn(boolean shuffleOn) {
        this.shuffleOn = shuffleOn;
        repeatOn = false;
    }

    /**
     * Returns the int index widened to long.
     */
    public long getSongIndex() {
        return songIndex;
    }

    /**
     * No bounds check; the index must be valid for the current list before playSong or playNext
     * use it.
     */
    public void setSongIndex(int songIndex) {
        this.songIndex = songIndex;
    }

    /**
     * Stores the caller's list itself, so addSongToQueue and addSongListToQueue change that same
     * list; songIndex is left as it is.
     */
    public void setPlayingSongList(List<Song> theSongs, ListType listType) {
        this.playingSongList = theSongs;
        this.playingListType = listType;
    }

    /**
     * Returns the current queue, or null before any list is loaded.
     */
    public List<Song> getPlayingSongList() {
        return (playingSongList != null) ? playingSongList : null;
    }

    /**
     * Add a song to the queue
     *
     * @param song the song that will be added
     * @return true if the add was successful else false
     */
    public boolean addSongToQueue(Song song) {

        // Returns false only when no queue exists; the song is appended at the end of the queue.
        boolean success = true;

        if (playingSongList == null) {
            success = false;
        } else {
            try {
                playingSongList.add(song);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Add a list of songs to the queue
     *
     * @param songList the songs that will be added
     * @return true if the add was successful else false
     */
    public boolean addSongListToQueue(List<Song> songList) {

        // Returns false only when no queue exists; the songs are appended in their given order.
        boolean success = true;

        if (playingSongList == null) {
            success = false;
        } else {
            try {
                playingSongList.addAll(songList);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Only null counts as unset; an empty list passes this check.
     */
    private boolean isSongListSet() {
        return playingSongList != null;
    }

    public List<Song> getUserSongList() {
        return userSongList;
    }

    /**
     * Reads the live position only while playing; when paused or stopped it returns the stored
     * value, for example after seek(30000) while paused it returns 30000.
     */
    public int getSongStreamPosition() {
        try {
            if (mPlayer != null) {
                mPlayerPositionStream = (mPlayer.isPlaying()) ? mPlayer.getCurrentPosition() : mPlayerPositionStream;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return mPlayerPositionStream;
    }

    /**
     * Takes the duration from the song record, not from the player, and needs playingSong to be
     * set.
     */
    public int getSongDuration() {
        return playingSong.getDuration();
    }

    /**
     * Returns false when the player is null or its query throws.
     */
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (mPlayer != null) {
                playing = mPlayer.isPlaying();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return playing;
    }

    /**
     * Binder that gives clients access to this service
     */
    public class MusicBinder extends Binder {
        /**
         * Clients in the same process cast the IBinder from onBind to MusicBinder and call this to
         * reach the service directly.
         */
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Sleep timer
     **/

    private boolean isSleepTimerActivated() {
        // Any non-zero saved hour or minute counts as an active timer.
        return ((preferenceHandler != null) && ((preferenceHandler.getSleepTimeMinutes() != 0) ||
                (preferenceHandler.getSleepTimeHour() != 0)));
    }

    /**
     * Hands the hours and minutes to SleepTimer.setAlarm; failures are only logged.
     */
    public void setSleepTimer(int hour, int minutes) {
        try {
            sleepTimer.setAlarm(this, hour, minutes);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures while cancelling are only logged.
     */
    public void cancelSleepTimer() {
        try {
            sleepTimer.cancelAlarm(this);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio Focus
     **/

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus gained and lose
        switch (focusChange) {
            // Gaining focus may resume playback or restore the volume.
            case AudioManager.AUDIOFOCUS_GAIN:
                onGainedAudioFocus();
                break;
            // Permanent and transient losses both pause; only the CAN_DUCK loss lowers the volume
            // instead.
            case AudioManager.AUDIOFOCUS_LOSS:
                onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                onLostAudioFocus(false);
                break;
            default:
                break;

        }
    }

    /**
     * Asks for long-term focus on the music stream; true only when it is granted at once.
     */
    private boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * True when the system accepts giving focus back.
     */
    private boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Resumes only a pause caused by a no-duck loss, marked by state Lost; a user pause leaves
     * state Paused and is not undone.
     */
    private void onGainedAudioFocus() {
        if (mPlayer != null) {
            // configAndStartMediaPlayer sets state Playing again after the resume.
            if (mState == State.Lost && mAudioFocus == AudioFocus.NoFocusNoDuck) {
                mAudioFocus = AudioFocus.Focused;

                // Audio focus was lost without ducking and now gained again
                configAndStartMediaPlayer();
                return;
            } else if (mState == State.Playing) {
                // focus has gained, ensure to return the volume to normal if
                // CAN DUCK was set
                if (mPlayer.isPlaying() && (mAudioFocus == AudioFocus.NoFocusCanDuck)) {
                    // Brings the volume back from DUCK_VOLUME to full after a duck.
                    mPlayer.setVolume(1.0f, 1.0f);
                }
            }
        }

        // be sure to remember focus has changed
        mAudioFocus = AudioFocus.Focused;
    }

    /**
     * The AudioFocus is losed
     *
     * @param canDuck state
     */
    private void onLostAudioFocus(boolean canDuck) {

        // The kind of loss is recorded even when nothing is playing, and onGainedAudioFocus reads
        // it later.
        mAudioFocus = (canDuck) ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // gracefully pause player depending on Audio Focus settings
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
                    // State Lost marks a pause caused by focus, which onGainedAudioFocus uses to
                    // resume automatically.
                    mPlayer.pause();
                    mState = State.Lost;
                } else {
                    // Ducking keeps playing at DUCK_VOLUME instead of pausing.
                    mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
            }
        }
    }

    /**
     * Request audio focus if it is not already held
     */
    private void tryToGetAudioFocus() {

        // Skips the request while focus is held; a refused request leaves mAudioFocus unchanged.
        if (mAudioFocus != AudioFocus.Focused && mAudioManager != null && requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Needs a prepared player; it is called from onPrepared and after focus returns.
     */
    private void configAndStartMediaPlayer() {

        //if the mediaPlayer is not playing then start it and change state to playing
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            mState = State.Playing;
        }
    }

    private void giveUpAudioFocus() {

        // mAudioFocus changes only if focus was held and the abandon call succeeds.
        if (mAudioFocus == AudioFocus.Focused && mAudioManager != null && abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Permission
     **/

    /**
     * Set permission of service
     *
     * @param hasPermission true if permission is granted, else false
     */
    public void setServiceHasPermission(boolean hasPermission) {
        // onCreate checks the permission only once, so clients call this when the permission state
        // changes.
        serviceHasPermission = hasPermission;
    }

    /**
     * Check that permission is available
     */
    private void requestUserPermission() {

        // Only checks READ_EXTERNAL_STORAGE; it shows no prompt and only ever sets the flag to
        // true.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            setServiceHasPermission(true);
        }
    }

    /**
     * Shown by playPrev, playNext and playAfterPause when they are blocked.
     */
    private void showPermissionDeniedToast() {
        Toast.makeText(this, getString(R.string.main_permission_denied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Equalizer methods
     **/

    /**
     * Enable equalizer settings
     */
    public void setEqualizerSettingsEnabled(boolean enable) {

        // Returns without change, leaving userEnabledEQ as it was, when the player or any effect
        // is missing, for example when initEqualizer could not create the effects.
        if ((mPlayer == null) || (mEqualizer == null) || (mBassboost == null) || (mVirtualizer == null)) {
            return;
        }
        mEqualizer.setEnabled(enable);
        mBassboost.setEnabled(enable);
        mVirtualizer.setEnabled(enable);
        // Recorded only after all three effects were switched, so playSong reapplies the same
        // choice.
        userEnabledEQ = enable;
    }

    /**
     * Is user enabled Eq settings
     */
    public boolean areEqualizerSettingsEnabled() {
        // Returns the user's choice, not the effects' current state, which onCompletion turns off
        // between songs.
        return userEnabledEQ;
    }

    /**
     * Initialise Equalizer Object
     */
    private boolean initEqualizer() {

        // Returns false only when there is no player to attach to.
        boolean success = true;
        //Equalizer
        if (mPlayer == null) {
            success = false;
        } else {
            try {
                // Priority 0 and the player's audio session id attach each effect to this player's
                // output only.
                mEqualizer = new Equalizer(0, mPlayer.getAudioSessionId());
                mEqualizer.setEnabled(true);
                // Each effect is briefly enabled to apply preset 0 or a strength of 100 on the 0
                // to 1000 scale, then left disabled until setEqualizerSettingsEnabled.
                mEqualizer.usePreset((short) 0);
                mEqualizer.setEnabled(false);

                //BassBoost
                mBassboost = new BassBoost(0, mPlayer.getAudioSessionId());
                mBassboost.setEnabled(true);
                mBassboost.setStrength((short) 100);
                mBassboost.setEnabled(false);

                //Virtualizer
                mVirtualizer = new Virtualizer(0, mPlayer.getAudioSessionId());
                mVirtualizer.setEnabled(true);
                mVirtualizer.setStrength((short) 100);
                mVirtualizer.setEnabled(false);
            } catch (Exception e) {
                //Equalizer failed to initialise
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * May return null when the effects could not be created.
     */
    public Equalizer getEqualizer() {
        return mEqualizer;
    }

    /**
     * band counts from 0 and level is in millibels, as the Equalizer API defines.
     */
    public void setEqBandlevel(short band, short level) {
        if (mEqualizer != null) {
            mEqualizer.setBandLevel(band, level);
        }
    }

    /**
     * May be null, like the equalizer.
     */
    public BassBoost getBassBoost() {
        return mBassboost;
    }

    /**
     * Strength is on the BassBoost scale of 0 to 1000.
     */
    public void setBassBoost(short strength) {
        mBassboost.setStrength(strength);
    }

    /**
     * May be null, like the equalizer.
     */
    public Virtualizer getVirtualizer() {
        return mVirtualizer;
    }

    /**
     * Strength is on the Virtualizer scale of 0 to 1000.
     */
    public void setVirtualizerStrength(short strength) {
        mVirtualizer.setStrength(strength);
    }


    /**
     * Media Session Music control functions
     **/

    private void initMediaSession() {

        // create the session and forward media button presses to the service
        mediaSession = new MediaSessionCompat(this, "MusicService");
        // The callback turns media key presses into the same intent actions the notification
        // buttons use and sends them through startService, so onStartCommand handles both alike.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events are turned into commands, so one press sends one command;
                // key-up and events without a KeyEvent go to the default handling.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                // The intent has no action until a known key code sets one.
                Intent intent = new Intent(MusicService.this.getApplicationContext(), MusicService.class);
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // The headset hook button toggles like play-pause.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        intent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        intent.setAction(Constants.ACTION.PLAY_ONLY);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        intent.setAction(Constants.ACTION.PAUSE_ONLY);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        intent.setAction(Constants.ACTION.NEXT_ACTION);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        intent.setAction(Constants.ACTION.PREV_ACTION);
                        break;
                }

                // If action can be handled by service send intent to service
                if (intent.getAction() != null) {
                    // Keys not listed above leave the action null and send nothing.
                    MusicService.this.getApplicationContext().startService(intent);
                }
                // The default handling is still called after the command is forwarded.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        // These flags let the session receive media buttons and transport controls.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Activate session
        mediaSession.setActive(true);
    }

    /**
     * Posts to a Handler on the calling thread's looper, so the work runs after the current call
     * returns; playingSong and mediaSession are read when it runs, not when it is posted.
     */
    private void updateMediaSessionMetaData() {

        if (playingSong != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Metadata and playback state are rebuilt whole each time; the state reports
                    // position 0 at speed 0 and offers play-pause, next and previous.
                    try {
                        //set lockscreen albumArt (none when the song's album has no picture)
                        Bitmap bitmap = null;
                        try {
                            // Loads art from the song's album URI; any failure leaves the bitmap
                            // null, so the session shows no art.
                            bitmap = MediaStore.Images.Media.getBitmap(MusicService.this.getApplicationContext().getContentResolver(), Uri.parse(playingSong.getAlbumBmpUri()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // set metadata
                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, playingSong.getArtist())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playingSong.getAlbum())
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playingSong.getTitle())
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playingSong.getDuration())
                                .build());

                        // set play or pause button
                        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setState((isPlaying()) ? PlaybackStateCompat.STATE_PLAYING :
                                                PlaybackStateCompat.STATE_PAUSED, 0, 0f)
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                                .build());

                        // wake any thread waiting on the session
                        synchronized (mediaSession) {
                            // notify needs the session's monitor, hence the synchronized block
                            // around it.
                            mediaSession.notify();
                        }
                    } catch (Exception | Error e) {
                        // Any failure, including a session that was set to null by relaxResources,
                        // is only logged.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Async Jobs
     * <p/>
     * Handles the fetching of the users song collection and the load of songs played
     * the previous time the user was using the app
     **/

    public void fetchUserSongs(boolean setToQueue) {
        // Each call starts a new task; its result is handled on the main thread in onPostExecute.
        new FetchUserSongs(setToQueue).execute();
    }

    /**
     * Loads the whole library off the main thread, always stores it as userSongList and, when
     * setToQueue is true and no queue exists, makes a copy of it the queue.
     */
    public class FetchUserSongs extends AsyncTask<Void, Void, List<Song>> {

        /**
         * Fixed at construction and decides whether the result may become the queue.
         */
        private boolean setToQueue = false;

        FetchUserSongs(boolean setToQueue) {
            this.setToQueue = setToQueue;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected List<Song> doInBackground(Void... params) {

            // Runs on a background thread and touches only cursorHandler.
            return cursorHandler.getLibrarySongs();
        }

        @Override
        protected void onPostExecute(final List<Song> result) {

            // Replaces userSongList on every run, whether or not the queue changes.
            userSongList = result;
            if ((getPlayingSongList() == null) && (setToQueue)) {
                // An empty library leaves the queue null.
                if (userSongList.size() > 0) {
                    // A copy is queued so that queue additions leave userSongList as it is.
                    setPlayingSongList(new ArrayList<>(userSongList), ListType.LIBRARY);
                    // set last song if saved as recently played or the first one in the list
                    try {
                        // Searches for the saved last song id; with no break, the last match wins
                        // when ids repeat, for example id 7 at indices 2 and 5 gives 5. With no
                        // saved id (-1) or no match, index 0 is used.
                        int lastSongId = preferenceHandler.getLastSongId();
                        int index = 0;
                        if (lastSongId != -1) {
                            for (int i = 0; i < userSongList.size(); i++) {
                                if (userSongList.get(i).getID() == lastSongId) {
                                    index = i;
                                }
                            }
                        }
                        setSongIndex(index);
                        setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                    } catch (Exception e) {
                        // A failed lookup falls back to the first song of a non-empty list.
                        if (userSongList.size() > 0) {
                            setSongIndex(0);
                            setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                        }
                    }
                    // The queue's song is shown paused in the notification, widget and session.
                    updateNotifications("update", getPlayingSong(), isPlaying());
                    updateMediaSessionMetaData();
                }
            }
            // Runs only for fetches that may set the queue, and resends the stored action only if
            // a queue now exists.
            if (setToQueue) {
                playActionAfterLoad();
            }
        }
    }

    /**
     * Called only from loadSongsOnStartUp after checking that a saved list exists.
     */
    private void fetchLastPlayedSongs() {
        new FetchLastPlayedSongs().execute();
    }

    /**
     * Reads the saved last-played list in the background and makes it the queue only if none
     * exists yet.
     */
    private class FetchLastPlayedSongs extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected List<Song> doInBackground(Void... params) {

            // Reads the saved list off the main thread.
            return preferenceHandler.getLastPlayedSongList();
        }

        @Override
        protected void onPostExecute(final List<Song> result) {

            // An existing queue, for example one set by a client meanwhile, is kept.
            if (playingSongList == null) {
                setPlayingSongList(result, ListType.LAST_PLAYED);
            }
            // set last song if saved as recently played or the first one in the list
            if (getPlayingSongList() != null) {
                try {
                    int lastSongId = preferenceHandler.getLastSongId();
                    int index = 0;
                    if (lastSongId != -1) {
                        // Same search as in FetchUserSongs, run over the queue in use.
                        for (int i = 0; i < getPlayingSongList().size(); i++) {
                            if (getPlayingSongList().get(i).getID() == lastSongId) {
                                index = i;
                            }
                        }
                    }
                    setSongIndex(index);
                    setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                } catch (Exception e) {
                    // An empty saved list throws on get(0) and lands here; with size 0 it falls
                    // back to the library, which then also replays actionAfterLoad.
                    if (getPlayingSongList().size() > 0) {
                        setSongIndex(0);
                        setPlayingSongByAudioId(playingSongList.get(songIndex).getID());
                    } else {
                        // Returns so the notification is not updated with no song.
                        fetchUserSongs(true);
                        return;
                    }
                }
                updateNotifications("update", getPlayingSong(), isPlaying());
                updateMediaSessionMetaData();
                // Replays any play, next or previous that arrived while loading.
                playActionAfterLoad();
            } else {
                // No queue at all, so the library becomes the queue instead.
                fetchUserSongs(true);
            }
        }
    }

    /**
     * Carry out the play, next or prev that came before the song list was loaded
     */
    private void playActionAfterLoad() {
        // Resends the action as a new start command handled by onStartCommand; since the queue is
        // set by then, the action is not stored again, so it runs once.
        if (actionAfterLoad != null && getPlayingSongList() != null) {
            startService(new Intent(this, MusicService.class).setAction(actionAfterLoad));
        }
        actionAfterLoad = null;
    }

    /**
     * The long id is narrowed to int for the cursor lookup.
     */
    private void setPlayingSongByAudioId(long audioId) {
        playingSong = cursorHandler.getSongByAudioId((int) audioId);
    }

    /**
     * Notification UI update
     **/

    private void updateNotifications(String action, Song song, boolean isPlaying) {

        // 'play' and 'pause' only swap the play button icon, 'update' also sets texts and album
        // art from song, and 'stop' resets only the widget; any other action does nothing.
        // isPlaying is read only by 'update'.
        switch (action) {

            case "play":

                try {
                    // The pause icon is shown while playing, so tapping it pauses.
                    contentView.setImageViewResource(R.id.status_bar_play,
                            R.drawable.ic_pause_player);
                    bigContentView.setImageViewResource(R.id.status_bar_play,
                            R.drawable.ic_pause_player);
                    // Rebuilt from the changed views and posted under the foreground id, so the
                    // ongoing notification is replaced, not duplicated.
                    status = notiBuilder.setCustomContentView(contentView)
                            .setCustomBigContentView(bigContentView).build();
                    mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                    widgetViews.setImageViewResource(R.id.status_widget_bar_play,
                            R.drawable.ic_pause_player);
                    mWidgetManager.updateAppWidget(thisWidget, widgetViews);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }

                break;

            case "pause":

                try {
                    // The play icon is shown while paused.
                    contentView.setImageViewResource(R.id.status_bar_play,
                            R.drawable.ic_play_player);
                    bigContentView.setImageViewResource(R.id.status_bar_play,
                            R.drawable.ic_play_player);
                    status = notiBuilder.setCustomContentView(contentView)
                            .setCustomBigContentView(bigContentView).build();
                    mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                    widgetViews.setImageViewResource(R.id.status_widget_bar_play,
                            R.drawable.ic_play_player);
                    mWidgetManager.updateAppWidget(thisWidget, widgetViews);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }

                break;

            case "update":

                try {
                    // update Play Button
                    if (isPlaying) {
                        // The icon follows the isPlaying argument, not the player itself.
                        contentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_player);
                        bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_player);
                        widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_pause_player);
                    } else {
                        contentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_player);
                        bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_player);
                        widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_play_player);
                    }

                    // Update texts and UI
                    if (song != null) {
                        // Collapsed and expanded views both get title and artist; only the
                        // expanded one and the widget show the album.
                        contentView.setTextViewText(R.id.status_bar_track_name, song.getTitle());
                        bigContentView.setTextViewText(R.id.status_bar_track_name, song.getTitle());
                        contentView.setTextViewText(R.id.status_bar_artist_name, song.getArtist());
                        bigContentView.setTextViewText(R.id.status_bar_artist_name, song.getArtist());
                        bigContentView.setTextViewText(R.id.status_bar_album_name, song.getAlbum());
                        status = notiBuilder.setCustomContentView(contentView)
                                .setCustomBigContentView(bigContentView).build();
                        mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                        widgetViews.setTextViewText(R.id.status_bar_track_name, song.getTitle());
                        widgetViews.setTextViewText(R.id.status_bar_artist_name, song.getArtist());
                        widgetViews.setTextViewText(R.id.status_bar_album_name, song.getAlbum());
                        mWidgetManager.updateAppWidget(thisWidget, widgetViews);

                        // Glide loads the art asynchronously at 64, 128 and 108 pixels for the
                        // small, large and widget views; its targets update the views when loading
                        // completes.
                        Glide.with(getApplicationContext()).load(song.getAlbumBmpUri()).asBitmap().override(64, 64).into(notificationTargetSmall);
                        Glide.with(getApplicationContext()).load(song.getAlbumBmpUri()).asBitmap().override(128, 128).into(notificationTargetBig);
                        Glide.with(getApplicationContext()).load(song.getAlbumBmpUri()).asBitmap().override(108, 108).into(appWidgetTarget);
                    }
                    else{
                        // With no song, the notification texts are blanked and the widget shows
                        // its idle strings and default image.
                        contentView.setTextViewText(R.id.status_bar_track_name, "");
                        bigContentView.setTextViewText(R.id.status_bar_track_name, "");
                        contentView.setTextViewText(R.id.status_bar_artist_name, "");
                        bigContentView.setTextViewText(R.id.status_bar_artist_name, "");
                        bigContentView.setTextViewText(R.id.status_bar_album_name, "");
                        status = notiBuilder.setCustomContentView(contentView)
                                .setCustomBigContentView(bigContentView).build();
                        mNM.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                        widgetViews.setTextViewText(R.id.status_bar_track_name, getString(R.string.widget_thanks_1));
                        widgetViews.setTextViewText(R.id.status_bar_artist_name, getString(R.string.widget_thanks_2));
                        widgetViews.setTextViewText(R.id.status_bar_album_name, getString(R.string.widget_thanks_3));
                        mWidgetManager.updateAppWidget(thisWidget, widgetViews);
                        Glide.with(getApplicationContext()).load(R.drawable.ic_music_cube).asBitmap().fitCenter().into(appWidgetTarget);
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }

                break;

            case "stop":

                try {
                    // Only widget texts, play icon and art are reset; the notification is left as
                    // it is.
                    widgetViews.setTextViewText(R.id.status_bar_track_name, getString(R.string.widget_thanks_1));
                    widgetViews.setTextViewText(R.id.status_bar_artist_name, getString(R.string.widget_thanks_2));
                    widgetViews.setTextViewText(R.id.status_bar_album_name, getString(R.string.widget_thanks_3));
                    widgetViews.setImageViewResource(R.id.status_widget_bar_play, R.drawable.ic_play_player);
                    mWidgetManager.updateAppWidget(thisWidget, widgetViews);
                    Glide.with(getApplicationContext()).load(R.drawable.ic_music_cube).asBitmap().fitCenter().into(appWidgetTarget);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    private void initNotification() {

        // Needs mediaSession to exist already, since the MediaStyle below reads its token.
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Set remote views
        contentView = new RemoteViews(getPackageName(), R.layout.status_bar);
        bigContentView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every PendingIntent here uses request code 0 and they differ by target or action, which
        // is enough for the system to keep them apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, MusicService.class);
        previousIntent.setAction(Constants.ACTION.PREV_ACTION);
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, MusicService.class);
        closeIntent.setAction(Constants.ACTION.STOP_SERVICE);
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        // Both layouts get the same click handlers, so buttons behave the same collapsed or
        // expanded.
        contentView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        contentView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        contentView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        contentView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigContentView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // The builder is kept because updateNotifications rebuilds the notification from it.
        notiBuilder = new NotificationCompat.Builder(this);

        // create the notification
        status = notiBuilder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCustomContentView(contentView)
                .setCustomBigContentView(bigContentView)
                .setContentIntent(pendingIntent)
                .build();
        // Assigning flags replaces any flags the builder set, leaving only FLAG_NO_CLEAR.
        status.flags = Notification.FLAG_NO_CLEAR;

        // Both targets hold the notification built above and repost under the foreground id.
        notificationTargetSmall = new NotificationTarget(
                getApplicationContext(),
                contentView,
                R.id.status_bar_album_art,
                status,
                Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
        notificationTargetBig = new NotificationTarget(
                getApplicationContext(),
                bigContentView,
                R.id.status_bar_album_art_large,
                status,
                Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);

        // Build and send notification
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
    }

    /**
     * Builds the widget views, links prev, play-pause and next to the service and pushes them to
     * every widget instance.
     */
    private void initWidget() {

        //Get the widget
        thisWidget = new ComponentName(this,
                MusicWidgetProvider.class);
        mWidgetManager = AppWidgetManager.getInstance(this);

        // set view
        widgetViews = new RemoteViews(getPackageName(),
                R.layout.status_widget);
        // Draws art into the widget's image view for every instance named by thisWidget.
        appWidgetTarget = new AppWidgetTarget(getApplicationContext(),
                widgetViews,
                R.id.status_bar_album_art2,
                thisWidget);

        // These intents match the notification's ones in target, action and request code 0, so
        // both surfaces send the same commands.
        Intent previousIntent = new Intent(this, MusicService.class);
        previousIntent.setAction(Constants.ACTION.PREV_ACTION);
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        // Widget buttons send the same actions as the notification buttons.
        widgetViews.setOnClickPendingIntent(R.id.status_widget_bar_play, pplayIntent);
        widgetViews.setOnClickPendingIntent(R.id.status_widget_bar_next, pnextIntent);
        widgetViews.setOnClickPendingIntent(R.id.status_widget_bar_prev, ppreviousIntent);

        // update widget
        mWidgetManager.updateAppWidget(thisWidget, widgetViews);
    }

    /**
     * Flag for state of the player
     */
    private enum State {
        /**
         * Retrieving is only the starting value; Stopped is set on error and in onDestroy,
         * Preparing in playSong, and Lost marks a pause caused by focus loss that
         * onGainedAudioFocus can resume.
         */
        Retrieving,
        Stopped,
        Preparing,
        Playing,
        Paused,
        Lost
    }

    /**
     * Flag for audio focus state
     */
    enum AudioFocus {
        /**
         * NoFocusNoDuck is also the state before the first request and after focus is given up;
         * NoFocusCanDuck means playback goes on at DUCK_VOLUME.
         */
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }
}

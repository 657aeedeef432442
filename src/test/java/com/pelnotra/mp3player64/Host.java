package com.pelnotra.mp3player64;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.activities.SplashScreenActivity;
import com.pelnotra.mp3player64.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import com.mpatric.mp3agic.Mp3File;
import com.nineoldandroids.animation.ValueAnimator;

import de.umass.lastfm.Caller;
import stubs.lastfm.LastFmServer;
import stubs.mediastore.MediaScanner;
import stubs.mediastore.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app, as Robolectric leaves it to the run: the media library with the songs
 * the run puts on the device, the storage permissions a user allows, the Last.fm stand-in, and the
 * system's part in services (creating the real MusicService when the app starts or binds it and
 * delivering every started intent to it). The start and the tests share it.
 */
public final class Host {

    /**
     * Only intents naming exactly this component are taken over below; all others go to
     * Robolectric as usual.
     */
    private static final ComponentName MUSIC_SERVICE =
            new ComponentName("com.pelnotra.mp3player64", MusicService.class.getName());

    private static ServiceController<MusicService> service;
    /**
     * True from create until destroy. While false, service() returns null.
     */
    private static boolean serviceCreated;
    /**
     * Set once stopService or stopSelf is seen. The service ends when this is set and no client is
     * bound.
     */
    private static boolean serviceStopped;
    private static final List<ServiceConnection> serviceClients = new ArrayList<>();
    /**
     * Intents passed to startService, waiting for deliver to hand them over in order.
     */
    private static final ArrayDeque<Intent> startedIntents = new ArrayDeque<>();
    /**
     * Restarts at 0 on reset; each delivery gets the next id, the first being 1.
     */
    private static int startId;
    private static LastFmServer lastFm;
    private static MediaStoreProvider mediaStore;
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    private Host() {
    }

    /**
     * Puts the songs of the given folder on the device (external storage, Music), has the media
     * library scan them and the media player know them, and grants the storage permissions.
     */
    public static void boot(File music) throws IOException {
        // Reset first, so no service, activity or session of an earlier boot carries over.
        reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // The files are copied before the scan; a file added later is unknown to the library.
        copy(music, onDevice(""));
        MediaScanner.scan(app, onDevice(""));
        // The player looks its media up in the library, so this comes after the scan.
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Where a file of the run's music folder is on the device.
     */
    public static File onDevice(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Music"), name);
    }

    /**
     * Runs the step with the media library noting each cursor it hands out on this thread, and
     * tells whether the step took some and closed them all.
     */
    public static boolean closesItsCursors(Runnable step) {
        // The real provider. It is registered again in finally, even when the step throws.
        ContentProvider media = mediaStore;
        Thread caller = Thread.currentThread();
        List<Cursor> cursors = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                Cursor cursor = media.query(uri, projection, selection, args, order);
                // Queries from other threads are passed through without being counted.
                if (Thread.currentThread() == caller) {
                    cursors.add(cursor);
                }
                return cursor;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return media.insert(uri, values);
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return media.update(uri, values, selection, args);
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return media.delete(uri, selection, args);
            }

            @Override
            public String getType(Uri uri) {
                return media.getType(uri);
            }
        });
        try {
            step.run();
        } finally {
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        }
        // False when no cursor was taken at all, so a step that never queries does not pass.
        return !cursors.isEmpty() && cursors.stream().allMatch(Cursor::isClosed);
    }

    /**
     * The media library's database, for a test to hold in a transaction: the main thread (the
     * test's) still reads and writes it, the app's worker threads wait until it ends.
     */
    public static SQLiteDatabase library() {
        // Read by field name through reflection; it breaks if the provider renames the field.
        return ReflectionHelpers.<SQLiteOpenHelper>getField(mediaStore, "mDatabaseHelper").getWritableDatabase();
    }

    /**
     * Starts the Last.fm stand-in on the given catalogue and points lastfm-java at it.
     */
    public static void lastFm(File catalogue) throws IOException {
        lastFm = LastFmServer.start(catalogue);
        Caller.getInstance().setApiRootUrl(lastFm.getUrl() + "/2.0/");
        Caller.getInstance().setCache(null);
    }

    /**
     * Taps the launcher icon: the splash, its 2 s, then the activity it starts.
     */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        // The splash may start the service; this runs it before the 2 s pass.
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash is taken through its end as after finishing, leaving only MainActivity open.
        splash.pause().stop().destroy();
        return start(next);
    }

    /**
     * Opens a file with the app, as "Open with" does: a VIEW intent for an audio file.
     */
    public static ActivityController<MainActivity> open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return start(view);
    }

    /**
     * Starts an activity the way the system does, creating the service in between when the
     * activity started or bound it, then lets it settle.
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent);
        activities.add(main);
        main.create().start();
        // Between start and resume: a service started or bound in onCreate/onStart is created and
        // delivered to before the activity resumes.
        deliver();
        main.postCreate(null).resume().postResume().visible();
        // The result is not checked: after at most 10 s of the device's clock, start returns
        // either way.
        waitFor(() -> main.get().getMusicService() != null);
        return main;
    }

    /**
     * Closes an activity the way the system does when the user leaves it for good.
     */
    public static void finish(ActivityController<?> activity) {
        // An activity that is unknown or already finished is ignored, so finishing twice does
        // nothing.
        if (activities.remove(activity)) {
            activity.pause().stop();
            // the app's own worker threads (unnamed: "Thread-N") end and what they posted runs, as
            // the time between leaving an activity and its end gives them
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().matches("Thread-\\d+")) && mainThreadIdle());
            activity.destroy();
            deliver();
        }
    }

    /**
     * Whether the main thread has nothing due, counting what waits behind a layout's barrier
     * (which the looper's own isIdle() passes over).
     */
    private static boolean mainThreadIdle() {
        // The head of the queue is the earliest message, barrier or not.
        Message next = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        // A message due later does not count as pending.
        return next == null || next.getWhen() > SystemClock.uptimeMillis();
    }

    /**
     * Ends the run: closes the activities still open and stops the service and Last.fm.
     */
    public static void shutdown() {
        // Copied because finish removes each activity from the list.
        for (ActivityController<?> activity : new ArrayList<>(activities)) {
            finish(activity);
        }
        // The service is destroyed here whether or not a client is still bound.
        destroy();
        if (lastFm != null) {
            lastFm.stop();
            lastFm = null;
        }
    }

    /**
     * The running MusicService, or null.
     */
    public static MusicService service() {
        // The controller always exists, but its service counts only between create and destroy.
        return serviceCreated ? service.get() : null;
    }

    /**
     * Lets the device run until the condition holds (at most 10 s of the device's clock).
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // 1000 rounds of 10 ms give at most 10 s of the device's clock. The 2 ms real sleep each
        // round lets worker threads progress, for at most about 2 s of real time.
        for (int i = 0; i < 1000; i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(2);
        }
        // The condition is checked once more after the last round.
        return condition.getAsBoolean();
    }

    /**
     * Lets the device run for the given time of its clock.
     */
    public static void run(long millis) {
        // Whole 10 ms steps, rounding up: 50 runs 5 steps, and 15 runs 2 steps (20 ms).
        for (long t = 0; t < millis; t += 10) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(1);
        }
        deliver();
    }

    /**
     * Creates the service if the app asked for it, then hands it every intent started since.
     */
    public static void deliver() {
        while (!startedIntents.isEmpty()) {
            Intent intent = startedIntents.poll();
            // A new start brings a stopped service back, as on a device.
            serviceStopped = false;
            create();
            // Each intent is handed over on the main thread with the next start id.
            service.get().onStartCommand(intent, 0, ++startId);
            // The service called stopSelf while handling this intent.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                serviceStopped = true;
                destroyIfUnused();
            }
        }
        // Runs what is posted on the main thread even when no intent was waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void create() {
        // Created once per lifetime; later intents reuse the same instance.
        if (!serviceCreated) {
            serviceCreated = true;
            service.create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = MUSIC_SERVICE;
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Lists the service as running for the app's running-services lookup; destroy empties
            // the list again.
            shadowOf(am).setServices(Collections.singletonList(info));
        }
    }

    private static void destroy() {
        if (serviceCreated) {
            serviceCreated = false;
            service.destroy();
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
            // A fresh controller, so the next create makes a new instance whose binder later binds
            // get.
            prepareService();
        }
    }

    /**
     * A stopped service ends when no client is bound to it any more.
     */
    private static void destroyIfUnused() {
        if (serviceStopped && serviceClients.isEmpty()) {
            destroy();
        }
    }

    private static void prepareService() {
        service = Robolectric.buildService(MusicService.class, new Intent().setComponent(MUSIC_SERVICE));
        // Every bindService for the component gets this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                MUSIC_SERVICE, service.get().onBind(new Intent()));
    }

    private static void reset() {
        // a new process: no animation of nineoldandroids (static, per thread) is left from an earlier run
        ValueAnimator.clearAllAnimations();
        // Sessions are static and would otherwise outlive the boot.
        DeviceMediaSession.sessions.clear();
        activities.clear();
        serviceClients.clear();
        startedIntents.clear();
        startId = 0;
        // The previous instance is dropped without being destroyed.
        serviceCreated = false;
        prepareService();
    }

    /**
     * The media player knows each song of the library by its content uri, with its duration.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        // Each lookup queries every song and compares its content uri with the requested source.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION},
                null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                if (DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri).equals(dataSource)) {
                    // The library's duration, in milliseconds, with no preparation delay.
                    return new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Sources outside the library get no media info.
        return null;
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        // listFiles gives null when the source is not a directory.
        if (files == null) {
            throw new IOException("No music folder: " + from);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                copy(file, new File(to, file.getName()));
            } else {
                // Replaces what an earlier run left on the device.
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The system's side of starting, stopping and binding the app's service.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class DeviceContext extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            if (!MUSIC_SERVICE.equals(intent.getComponent())) {
                return super.startService(intent);
            }
            // A copy, so a later change by the caller does not alter the queued intent.
            startedIntents.add(new Intent(intent));
            return MUSIC_SERVICE;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            if (!MUSIC_SERVICE.equals(intent.getComponent())) {
                return super.stopService(intent);
            }
            // Returns whether the service was running, as the system does.
            boolean running = serviceCreated;
            serviceStopped = true;
            destroyIfUnused();
            return running;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (MUSIC_SERVICE.equals(intent.getComponent())) {
                serviceClients.add(connection);
                // Posted, so the service is created on the main thread's next run, after
                // bindService returns.
                new android.os.Handler(Looper.getMainLooper()).post(Host::create);
            }
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            // Only the service's own clients can end it here.
            if (serviceClients.remove(connection)) {
                destroyIfUnused();
            }
        }
    }

    /**
     * The home screen's part in widgets: an update for a provider reaches each of its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class DeviceWidgets extends ShadowAppWidgetManager {

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Goes through the ids overload, so each widget of the provider gets the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The system's media session service: keeps what a session publishes (its song and play state)
     * for the controllers of its token (lock screen, Bluetooth, the notification).
     */
    @Implements(MediaSession.class)
    public static class DeviceMediaSession extends ShadowMediaSession {

        /**
         * Keyed by token identity: a controller finds a session only through the very token object
         * it handed out. Synchronized because several threads use it.
         */
        private static final Map<MediaSession.Token, DeviceMediaSession> sessions =
                Collections.synchronizedMap(new IdentityHashMap<MediaSession.Token, DeviceMediaSession>());

        @RealObject
        private MediaSession session;
        private MediaMetadata metadata;
        private PlaybackState state;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered at construction, so controllers find the session before it publishes
            // anything.
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Only the last published value is kept.
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
        }
    }

    /**
     * A controller of a session token reads what the session published and sends it media buttons.
     */
    @Implements(MediaController.class)
    public static class DeviceMediaController extends ShadowMediaController {

        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            DeviceMediaSession session = DeviceMediaSession.sessions.get(controller.getSessionToken());
            return session == null ? null : session.metadata;
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            DeviceMediaSession session = DeviceMediaSession.sessions.get(controller.getSessionToken());
            return session == null ? null : session.state;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            DeviceMediaSession session = DeviceMediaSession.sessions.get(controller.getSessionToken());
            if (session == null) {
                return false;
            }
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event);
            // Calls the session's hidden dispatch method as if the button came from the "android"
            // package.
            ReflectionHelpers.callInstanceMethod(session.session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                            new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                    ClassParameter.from(Intent.class, button));
            // True whenever the session exists, whatever the app does with the button.
            return true;
        }
    }

    /**
     * The device's media framework: a song file's embedded picture is its ID3 tag's picture.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceMetadataRetriever extends ShadowMediaMetadataRetriever {

        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            // Only this overload records the path. After another setDataSource, path is null and
            // no picture is found.
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            try {
                Mp3File mp3 = new Mp3File(path);
                // A file with no ID3v2 tag, or one that cannot be read, has no picture.
                return mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The device's equalizer effect. Robolectric's knows only its number of bands (5) and of presets
     * (0); a device's also has a level range, centre frequencies, flat band levels until set, and
     * presets that set the band levels when used.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {

        /**
         * Centre frequencies in milliHertz, one per band; 60000 is 60 Hz.
         */
        private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
        private static final String[] PRESET_NAMES = {"Normal", "Rock"};
        /**
         * Levels in millibels as [preset][band], inside the range of -1500 to 1500.
         */
        private static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // A duplicate, so the caller's buffer position stays put. Native order, as the effect
            // encodes its parameters.
            ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
            // For the per-band and per-preset parameters, the second int is the index. Without
            // one, index 0 is used.
            int band = param.limit() >= 8 ? param.getInt(4) : 0;
            switch (param.getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(shorts((short) -1500, (short) 1500));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(shorts((short) 0));
                case Equalizer.PARAM_CENTER_FREQ:
                    // A band outside 0 to 4 throws ArrayIndexOutOfBoundsException.
                    return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQS[band])));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(shorts((short) PRESET_NAMES.length));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // Here the index is a preset, not a band.
                    byte[] name = PRESET_NAMES[band].getBytes(StandardCharsets.ISO_8859_1);
                    // Zero-padded to PARAM_STRING_SIZE_MAX, so the name ends in a zero byte; a
                    // longer name would be cut.
                    return Optional.of(ByteBuffer.wrap(Arrays.copyOf(name, Equalizer.PARAM_STRING_SIZE_MAX)));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // Only the 4-byte current-preset parameter applies a preset.
            if (psize == 4 && AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = AudioEffect.byteArrayToShort(value);
                // An out-of-range preset is refused before any band changes.
                if (preset < 0 || preset >= PRESET_LEVELS.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                for (int band = 0; band < CENTER_FREQS.length; band++) {
                    byte[] key = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
                            .putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                    // Key (PARAM_BAND_LEVEL, band) in 8 bytes with a 2-byte level, so later
                    // band-level reads return the preset's levels.
                    super.native_setParameter(8, key, 2, AudioEffect.shortToByteArray(PRESET_LEVELS[preset][band]));
                }
            }
            // The current preset itself is stored too, and every other parameter is stored
            // unchanged.
            return super.native_setParameter(psize, param, vsize, value);
        }

        private static ByteBuffer shorts(short... values) {
            // Two bytes per value: shorts(-1500, 1500) gives 4 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
            for (short value : values) {
                buffer.putShort(value);
            }
            // A new buffer at position 0 over the whole array. Its bytes were written in native
            // order.
            return ByteBuffer.wrap(buffer.array());
        }
    }
}

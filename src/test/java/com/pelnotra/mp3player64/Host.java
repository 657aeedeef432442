package com.pelnotra.mp3player64;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    private static final ComponentName MUSIC_SERVICE =
            new ComponentName("com.pelnotra.mp3player64", MusicService.class.getName());

    private static ServiceController<MusicService> service;
    private static boolean serviceCreated;
    private static final ArrayDeque<Intent> startedIntents = new ArrayDeque<>();
    private static int startId;
    private static LastFmServer lastFm;
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    private Host() {
    }

    /**
     * Puts the songs of the given folder on the device (external storage, Music), has the media
     * library scan them and the media player know them, and grants the storage permissions.
     */
    public static void boot(File music) throws IOException {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        copy(music, onDevice(""));
        MediaScanner.scan(app, onDevice(""));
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
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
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
        deliver();
        main.postCreate(null).resume().postResume().visible();
        waitFor(() -> main.get().getMusicService() != null);
        return main;
    }

    /**
     * Closes an activity the way the system does when the user leaves it for good.
     */
    public static void finish(ActivityController<?> activity) {
        if (activities.remove(activity)) {
            activity.pause().stop().destroy();
            deliver();
        }
    }

    /**
     * Ends the run: closes the activities still open and stops the service and Last.fm.
     */
    public static void shutdown() {
        for (ActivityController<?> activity : new ArrayList<>(activities)) {
            finish(activity);
        }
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
        return serviceCreated ? service.get() : null;
    }

    /**
     * Lets the device run until the condition holds (at most 10 s of the device's clock).
     */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(2);
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the device run for the given time of its clock.
     */
    public static void run(long millis) {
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
            create();
            service.get().onStartCommand(intent, 0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void create() {
        if (!serviceCreated) {
            serviceCreated = true;
            service.create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = MUSIC_SERVICE;
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ACTIVITY_SERVICE);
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
            prepareService();
        }
    }

    private static void prepareService() {
        service = Robolectric.buildService(MusicService.class, new Intent().setComponent(MUSIC_SERVICE));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                MUSIC_SERVICE, service.get().onBind(new Intent()));
    }

    private static void reset() {
        DeviceMediaSession.sessions.clear();
        activities.clear();
        startedIntents.clear();
        startId = 0;
        serviceCreated = false;
        prepareService();
    }

    /**
     * The media player knows each song of the library by its content uri, with its duration.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION},
                null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                if (DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri).equals(dataSource)) {
                    return new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        if (files == null) {
            throw new IOException("No music folder: " + from);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                copy(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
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
            startedIntents.add(new Intent(intent));
            return MUSIC_SERVICE;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            if (!MUSIC_SERVICE.equals(intent.getComponent())) {
                return super.stopService(intent);
            }
            boolean running = serviceCreated;
            destroy();
            return running;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (MUSIC_SERVICE.equals(intent.getComponent())) {
                new android.os.Handler(Looper.getMainLooper()).post(Host::create);
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * The home screen's part in widgets: an update for a provider reaches each of its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class DeviceWidgets extends ShadowAppWidgetManager {

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The system's media session service: keeps what a session publishes (its song and play state)
     * for the controllers of its token (lock screen, Bluetooth, the notification).
     */
    @Implements(MediaSession.class)
    public static class DeviceMediaSession extends ShadowMediaSession {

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
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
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
            ReflectionHelpers.callInstanceMethod(session.session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                            new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                    ClassParameter.from(Intent.class, button));
            return true;
        }
    }
}

/*
 * Holds shared constants in nested interfaces: intent action names, a notification id, MediaStore
 * selection and sort clauses, external content URIs and column projections. The selection, sort
 * and projection values are built from MediaStore column names, and each matches one part of a
 * ContentResolver query: a URI, a projection, a selection with ? arguments, or a sort order.
 * Interface fields are implicitly public static final, so every value is set once when the
 * interface loads.
 */
package com.pelnotra.mp3player64.utils;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

/**
 * This class is for defining the Constant values which are needed frequently in the operation of the code
 * <p>1. SQL Tables<br>2. SQL PROJECTIONS<br>3. ACTIONS<br>4. NOTIFICATION ID<br>5. SQL Query filters</p>
 */
public class Constants {

    /**
     * Code that checks a received action compares it against these strings exactly, so changing
     * one means every sender and receiver must use the new value.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.main";
        public static String PLAY_ONLY = "com.player.full.ares.music.radiazoya.mp3.action.play_only";
        public static String PAUSE_ONLY = "com.player.full.ares.music.radiazoya.mp3.action.pause_only";
        public static String PREV_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.prev";
        public static String PLAY_PAUSE_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.play";
        public static String NEXT_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.next";
        public static String SHUFFLE_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.shuffle";
        public static String REPEAT_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.repeat";
        public static String STOP_SERVICE = "com.player.full.ares.music.radiazoya.mp3.action.stop_service";
        public static String START_SERVICE_NORMAL = "com.player.full.ares.music.radiazoya.mp3.action.start_service_normal";
        public static String START_SERVICE_SINGLE = "com.player.full.ares.music.radiazoya.mp3.action.start_service_single";
        public static String WIDGET_ENABLED = "com.player.full.ares.music.radiazoya.mp3.action.widget.enabled";
        public static String SEEKBAR_PROGRESS_ACTION = "com.player.full.ares.music.radiazoya.mp3.action.seekbarprogress";
        public static String HEADSET_PLUGGED = "com.player.full.ares.music.radiazoya.mp3.action.headset_plugged";
        public static String BLUETOOTH_PLUGGED = "com.player.full.ares.music.radiazoya.mp3.action.bluetooth_plugged";
        /**
         * Holds a fully qualified class name rather than an action, so the compiler does not check
         * it and it must be edited by hand if that class moves.
         */
        public static String SERVICE_CLASS = "com.pelnotra.mp3player64.service.MusicService";
    }

    public interface NOTIFICATION_ID {

        /**
         * Posting a notification again with the same id replaces the existing one instead of
         * adding a second.
         */
        public static int FOREGROUND_SERVICE = 1111;
    }

    public interface SQL_SORT {
        /**
         * Needs three selection arguments, bound in order to title, album and artist. LIKE without
         * wildcards matches only whole values, so substring search needs arguments such as
         * "%rock%" three times. The parentheses matter because AND binds tighter than OR, and
         * without them album or artist matches would skip the IS_MUSIC =1 check.
         */
        public static String FILTER_SEARCH = MediaStore.Audio.AudioColumns.IS_MUSIC +
                " =1 AND ( " + MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR " +
                MediaStore.Audio.AudioColumns.ALBUM + " LIKE ? OR " +
                MediaStore.Audio.AudioColumns.ARTIST + " LIKE ? )";
        /**
         * The leading space lets the suffix be appended straight to a column name. NOCASE folds
         * only ASCII letters, so accented characters still compare by case.
         */
        public static String ASC = " COLLATE NOCASE ASC";
        public static String DESC = " COLLATE NOCASE DESC";
        /**
         * Example: the artist column plus ASC gives "artist COLLATE NOCASE ASC", which is usable
         * as a sort order on any table with an artist column.
         */
        public static String ARTIST_ASC = MediaStore.Audio.ArtistColumns.ARTIST +
                Constants.SQL_SORT.ASC;
        public static String ARTIST_DESC = MediaStore.Audio.ArtistColumns.ARTIST +
                Constants.SQL_SORT.DESC;
        public static String TITLE_ASC = MediaStore.Audio.AudioColumns.TITLE + Constants
                .SQL_SORT.ASC;
        public static String TITLE_DESC = MediaStore.Audio.AudioColumns.TITLE + Constants
                .SQL_SORT.DESC;
        /**
         * A collation applies only when text values are compared, so numeric durations still sort
         * by value.
         */
        public static String DURATION_ASC = MediaStore.Audio.AudioColumns.DURATION + Constants
                .SQL_SORT.ASC;
        public static String DURATION_DESC = MediaStore.Audio.AudioColumns.DURATION + Constants
                .SQL_SORT.DESC;
        public static String ALBUM_ASC = MediaStore.Audio.AlbumColumns.ALBUM +
                Constants.SQL_SORT.ASC;
        public static String ALBUM_DESC = MediaStore.Audio.AlbumColumns.ALBUM + Constants
                .SQL_SORT.DESC;
        /**
         * Takes one selection argument, the audio row id written as a string.
         */
        public static String FILTER_AUDIO_ID = MediaStore.Audio.AudioColumns._ID + " =?";

    }

    public interface SQL_TABLES {
        /**
         * All of these point at the external storage volume, so audio on internal storage does not
         * appear in their results.
         */
        public static Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        public static Uri ALBUMS = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        public static Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        public static Uri GENRES = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        /**
         * Covers every indexed file type, not only audio, which is why FILES_COLS includes
         * MEDIA_TYPE.
         */
        public static Uri FILES = MediaStore.Files.getContentUri("external");
    }

    public interface SQL_PROJECTION {
        /**
         * The array order sets the cursor column order: _ID is 0, ARTIST 1, TITLE 2, DURATION 3
         * and DATE_ADDED 4. Any code that reads columns by position depends on this order. The
         * arrays themselves can still be changed, and a change is seen by every user.
         */
        public static String[] AUDIO_COLS =
                new String[]{BaseColumns._ID,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.DATE_ADDED
                };
        public static String[] AUDIO_COLS_ALL =
                new String[]{BaseColumns._ID,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.TRACK,
                        MediaStore.Audio.AudioColumns.ALBUM_ID,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.YEAR,
                        MediaStore.Audio.AudioColumns.MIME_TYPE
                };
        public static String[] ALBUMS_COLS =
                new String[]{BaseColumns._ID,
                        MediaStore.Audio.AlbumColumns.ALBUM,
                        MediaStore.Audio.AlbumColumns.ARTIST,
                        MediaStore.Audio.AlbumColumns.ALBUM_ART,
                        MediaStore.Audio.AlbumColumns.FIRST_YEAR,
                        MediaStore.Audio.AlbumColumns.LAST_YEAR,
                        MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS
                };
        public static String[] PLAYLISTS_COLS =
                new String[]{BaseColumns._ID,
                        MediaStore.Audio.Playlists.NAME
                };
        /**
         * _ID here identifies the membership row, while AUDIO_ID is the song's own id. The
         * trailing comma is legal in a Java array initializer.
         */
        public static String[] PLAYLISTS_MEMBERS_COLS =
                new String[]{BaseColumns._ID,
                        MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        MediaStore.Audio.Playlists.Members.ARTIST,
                        MediaStore.Audio.Playlists.Members.TITLE,
                        MediaStore.Audio.Playlists.Members.DURATION,
                };
        public static String[] GENRE_COLS =
                new String[]{BaseColumns._ID,
                        MediaStore.Audio.Genres.NAME
                };
        /**
         * MEDIA_TYPE holds an int code that tells audio rows apart from other kinds of files.
         */
        public static String[] FILES_COLS =
                new String[]{
                        BaseColumns._ID,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.MEDIA_TYPE
                };
    }
}

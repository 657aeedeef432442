package com.pelnotra.mp3player64.handlers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnotra.mp3player64.models.Song;
import com.pelnotra.mp3player64.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles all the content provider queries for cursor object creation. Each Cursor is
 * created in a separate method.
 */
public class CursorHandler {

    /**
     * The load* methods return cursors that the caller must close and that may be null if the
     * query fails. The get* methods close their own cursors.
     */
    private final ContentResolver mResolver;

    /**
     * Only the resolver is kept, not the context.
     */
    public CursorHandler(Context context) {
        mResolver = context.getContentResolver();
    }


    /**
     * Retrieves a cursor and scans the device's content for matching Audios.
     *
     * @return Cursor | null
     */
    public Cursor loadLibrarySongsCursor() {
        // Only rows flagged as music are returned. Unsorted, so row order is whatever the provider
        // gives.
        return mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS,
                MediaStore.Audio.Media.IS_MUSIC + " =1",
                null,
                null);
    }

    /**
     * Loads the audio entries whose file path matches the given path.
     *
     * @param audioFilePath path to file
     * @return Cursor | null
     */
    public Cursor loadAudioFilePathCursor(String audioFilePath) {
        // The path is escaped and gets no wildcard, so % or _ in a file name match literally.
        // SQLite LIKE still ignores ASCII case here.
        return mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\' ",
                new String[]{escapeLike(audioFilePath)},
                null,
                null);
    }

    /**
     * Loads a single song from audio_id
     *
     * @param audioID | Audio mId to load
     * @return Cursor | if audioId is valid, contains one result.
     */
    public Cursor loadSongCursor(String audioID) {
        return mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                MediaStore.Audio.Media._ID + " =?",
                new String[]{audioID},
                null);
    }

    /**
     * Loads latest added 100 songs
     *
     * @return Cursor.class
     */
    public Cursor loadTimeStampSongCursor() {
        // The limit is carried in the sort-order string, so it follows ORDER BY in the SQL and
        // keeps only the 100 newest rows.
        return mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS,
                MediaStore.Audio.Media.IS_MUSIC + " =1",
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT 100");
    }

    /**
     * Loads the all the songs that belong to a certain album.
     *
     * @param albumId id of album.
     * @return Cursor that contains the song for a specific album.
     */
    public Cursor loadAlbumSongsCursor(String albumId) {
        // Sorting by TRACK puts multi-disc albums in disc order too, because MediaStore stores the
        // disc in the thousands of this number.
        return mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                MediaStore.Audio.Media.ALBUM_ID + " =?",
                new String[]{albumId},
                MediaStore.Audio.Media.TRACK + " ASC");
    }

    /**
     * Loads Device's albums.
     *
     * @return Cursor
     */
    public Cursor loadAlbumsCursor() {
        // NOCASE makes "abba" and "ABBA" sort together instead of all capitals first.
        return mResolver.query(Constants.SQL_TABLES.ALBUMS,
                Constants.SQL_PROJECTION.ALBUMS_COLS,
                null,
                null,
                MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC");
    }

    /**
     * Loads album by using albumId param
     *
     * @param albumId id of album.
     * @return Cursor that contains the specific album.
     */
    public Cursor loadAlbumCursorById(String albumId) {
        return mResolver.query(Constants.SQL_TABLES.ALBUMS,
                Constants.SQL_PROJECTION.ALBUMS_COLS,
                MediaStore.Audio.Albums._ID + " =?",
                new String[]{albumId},
                null);
    }

    /**
     * Loads albums that belong to an artist.
     *
     * @param artist artists name.
     * @return Cursor containing the list of all albums from given artist.
     */
    public Cursor loadAlbumsCursorByArtist(String artist) {
        // Plain = compares the artist name exactly and case-sensitively.
        return mResolver.query(Constants.SQL_TABLES.ALBUMS,
                Constants.SQL_PROJECTION.ALBUMS_COLS,
                MediaStore.Audio.Albums.ARTIST + " =?",
                new String[]{artist},
                null);
    }

    /**
     * Loads device's Playlists.
     *
     * @return Cursor
     */
    public Cursor loadPlaylistsCursor() {
        return mResolver.query(Constants.SQL_TABLES.PLAYLISTS,
                Constants.SQL_PROJECTION.PLAYLISTS_COLS,
                null,
                null,
                null);
    }

    /**
     * Loads a playlist by ID parameter.
     *
     * @param playlistId playlist id.
     * @return Cursor containing that specific playlist.
     */
    public Cursor loadPlaylistCursorById(String playlistId) {
        return mResolver.query(Constants.SQL_TABLES.PLAYLISTS,
                Constants.SQL_PROJECTION.PLAYLISTS_COLS,
                MediaStore.Audio.Playlists._ID + " =? ",
                new String[]{playlistId},
                null);
    }

    /**
     * Loads Audios (songs) for a certain playlist.
     *
     * @param playlist_id id of playlist to load songs.
     * @return Cursor containing the list of songs for that Playlist.
     */
    public Cursor loadPlaylistMembersCursor(long playlist_id) {
        // Members of the playlist on the external volume, without entries not flagged as music.
        return mResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id),
                Constants.SQL_PROJECTION.PLAYLISTS_MEMBERS_COLS,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 ",
                null,
                null);
    }

    /**
     * Loads songs that belong to an artist
     *
     * @param artistName artist name.
     * @return Cursor
     */
    public Cursor loadArtistSongsCursor(String artistName) {
        return mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS,
                MediaStore.Audio.Media.ARTIST + " =?",
                new String[]{artistName},
                null);
    }

    /**
     * Check if an audio (song) exists by its id.
     *
     * @param audioId unique id of audio (song).
     * @return boolean
     */
    public boolean checkIfAudioIdExist(long audioId) {
        boolean exists = false;

        // Whether the query finds rows or fails, the cursor is closed before returning.
        Cursor cursor = mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS,
                MediaStore.Audio.Media._ID + " =?",
                new String[]{String.valueOf(audioId)},
                null);

        if (cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return exists;
    }

    /**
     * Retrieves the song from device's database that matches audioId.
     *
     * @param audioId File audioId
     * @return Song expected Song or null
     */
    public Song getSongByAudioId(int audioId) {
        Song song = null;
        Cursor cursor = mResolver.query(Constants.SQL_TABLES.SONGS,
                Constants.SQL_PROJECTION.AUDIO_COLS_ALL,
                MediaStore.Audio.Media._ID + " =?",
                new String[]{String.valueOf(audioId)},
                null);

        // Returns null when the query fails or no row has this id.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                Long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

                song = new Song(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
                        albumArtUri.toString());
            }
            cursor.close();
        }
        return song;
    }

    /**
     * Retrieves Library songs as a List from device's file system.
     *
     * @return List of Library SongList.
     */
    public List<Song> getLibrarySongs() {
        // Songs built here carry only id, title, artist and duration. Album name, album id and art
        // are left null or 0.
        List<Song> songList = new ArrayList<>();
        Cursor cursor = loadLibrarySongsCursor();

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                    songList.add(new Song(audioId, title, artist, duration, null, 0, null));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return songList;
    }

    /**
     * Retrieves the List of Latest 100 added songs by timestamp.
     *
     * @return List of Library songs.
     */
    public List<Song> getSongListByTimeStamp() {
        List<Song> songList = new ArrayList<>();
        Cursor cursor = loadTimeStampSongCursor();

        if (cursor != null) {
            // A new cursor starts before the first row, so moveToNext visits every row and an
            // empty cursor adds nothing.
            while (cursor.moveToNext()) {
                int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                songList.add(new Song(audioId, title, artist, duration, null, 0, null));
            }
            cursor.close();
        }
        return songList;
    }

    /**
     * Loads SongList that belong to an Album.
     *
     * @param albumId The Album's ID
     * @return A list with the specific Album's SongList
     */
    public List<Song> getSongsByAlbumId(String albumId) {
        List<Song> albumSongList = new ArrayList<>();
        Cursor cursor = loadAlbumSongsCursor(albumId);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                albumSongList.add(new Song(audioId, title, artist, duration, null, 0, null));
            }
            cursor.close();
        }
        return albumSongList;
    }

    /**
     * Loads playlist songs in list object.
     *
     * @param playlistId playlist id to load songs.
     * @return Playlist songs list
     */
    public List<Song> getSongsByPlaylistId(long playlistId) {
        List<Song> playlistMembers = new ArrayList<>();

        Cursor cursor = loadPlaylistMembersCursor(playlistId);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // In the members table _ID is the playlist entry, so the song's id is read from
                // AUDIO_ID.
                int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                playlistMembers.add(new Song(audioId, title, artist, duration, null, 0, null));
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return playlistMembers;
    }

    /**
     * Loads songs that belong to an Artist.
     *
     * @param artistName The artist name that belong the songs.
     * @return A List containing the artist songs.
     */
    public List<Song> getSongsByArtist(String artistName) {
        List<Song> artistSongs = new ArrayList<>();

        Cursor cursor = loadArtistSongsCursor(artistName);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                artistSongs.add(new Song(audioId, title, artist, duration, null, 0, null));
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return artistSongs;
    }

    /**
     * Retrieves the audio id of the media file at the given path.
     *
     * @param audioFilePath path to file.
     * @return audio id or -1 if there is no match.
     */
    public int getAudioIdByPath(String audioFilePath) {
        // -1 means no match. If several rows match, the first one wins.
        int audioId = -1;
        Cursor cursor = loadAudioFilePathCursor(audioFilePath);

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return audioId;
    }

    /**
     * Retrieves the uri that points to the media file of the given 'mId'. If there is no match
     * the return value will be null.
     *
     * @param mAudioId Id of media file to retrieve uri.
     * @return Uri or null
     */
    public Uri getFileUriByAudioId(int mAudioId) {
        Uri uri = null;
        Cursor cursor = loadSongCursor(String.valueOf(mAudioId));

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String songPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                uri = Uri.fromFile(new File(songPath));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Marks the selected song as a ringtone in the media database.
     *
     * @param mAudioId id of song.
     * @return true if the update succeeded, false otherwise.
     */
    public boolean setAudioTypeAsRingtone(int mAudioId) {
        // Returns true even when no row has this id. Only a thrown exception or error yields
        // false.
        boolean success = true;
        // Set the flag in the database to mark this as a ringtone
        String where = MediaStore.Audio.Media._ID + " =? ";
        final String[] whereVal = {String.valueOf(mAudioId)};
        final ContentValues values = new ContentValues();

        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        try {
            mResolver.update(Constants.SQL_TABLES.SONGS, values, where, whereVal);

            // send notify with media uri
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception | Error e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }


    /**
     * Retrieves directory content from device's content provider and checks for audio or playlist
     * entries. Files under Ringtones and media directories are ignored.
     * returns true if cursor has files.
     *
     * @param dirPath The directory path to search for files media / audio files.
     * @return true if dir has files, false otherwise.
     */
    public boolean dirHasAcceptedFiles(String dirPath) {
        boolean hasFiles = false;

        // Example: dirPath "/sdcard/My_Music" becomes "/sdcard/My\_Music/%", which matches audio
        // and playlists anywhere below that folder. Paths containing /Ringtones/ or /media/ at any
        // depth are left out.
        Cursor cursor = mResolver.query(Constants.SQL_TABLES.FILES, Constants.SQL_PROJECTION.FILES_COLS,
                "( " + MediaStore.Files.FileColumns.MEDIA_TYPE + " =? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " =? ) " +
                        "AND " + MediaStore.Files.FileColumns.DATA + " LIKE ? ESCAPE '\\' AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? " +
                        "AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? ",
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST), escapeLike(dirPath) + "/%", "%/Ringtones/%", "%/media/%"},
                null);

        if (cursor != null && cursor.getCount() > 0) {
            hasFiles = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return hasFiles;
    }

    /**
     * Retrieves directory content from device's content provider and returns the count of audio files.
     *
     * @param dirPath The directory path to search for audio files .
     * @return int | 0 if none
     */
    public int getCountOfDirAudioFiles(String dirPath) {
        int songCounter = 0;

        // Same path filter as dirHasAcceptedFiles, but only audio is counted, and files in
        // subfolders count too.
        Cursor cursor = mResolver.query(Constants.SQL_TABLES.FILES, Constants.SQL_PROJECTION.FILES_COLS,
                MediaStore.Files.FileColumns.MEDIA_TYPE + " =? AND " + MediaStore.Files.FileColumns.DATA + " LIKE ? ESCAPE '\\' " +
                        "AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? " +
                        "AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? ",
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO), escapeLike(dirPath) + "/%", "%/Ringtones/%", "%/media/%"},
                null);

        if (cursor != null && cursor.getCount() > 0) {
            songCounter = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }

        return songCounter;
    }

    /**
     * Escapes the LIKE wildcards (% and _) and the escape character itself, so that a path
     * matches only itself in a LIKE ... ESCAPE '\' clause.
     */
    private static String escapeLike(String path) {
        // The backslash is escaped first, or the escapes added for % and _ would be doubled.
        // Example: a_b%\c becomes a\_b\%\\c. path must not be null.
        return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

}

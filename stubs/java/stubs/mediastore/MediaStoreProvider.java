/*
 * Stand-in for the device's media library: the system MediaStore content provider (authority
 * "media") with the tables and URIs of the "external" volume that the app reads and writes.
 * SQLite-backed; MediaScanner fills it the way the device's media scanner would.
 */
package stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The media library provider. Register it for the authority {@link MediaStore#AUTHORITY}
 * ("media") before the app runs. It serves:
 * <ul>
 * <li>audio/media[/id]: query, update (a new album name gets its album_id), insert (the scanner)</li>
 * <li>audio/media/id/genres: the genres of one song</li>
 * <li>audio/albums[/id]: one row per album, derived from the songs</li>
 * <li>audio/genres[/id]: query, insert, delete; audio/genres/id/members: query, insert, delete</li>
 * <li>audio/playlists[/id]: query, insert, update, delete;
 * audio/playlists/id/members: query (by play_order), insert, delete</li>
 * <li>file: every file and folder (query; insert by the scanner)</li>
 * <li>audio/albumart[/album id]: insert (the scanner), open the album's picture</li>
 * </ul>
 * Every change notifies the observers of the changed URI.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO_MEDIA = 1;
    private static final int AUDIO_MEDIA_ID = 2;
    private static final int AUDIO_MEDIA_ID_GENRES = 3;
    private static final int AUDIO_ALBUMS = 4;
    private static final int AUDIO_ALBUMS_ID = 5;
    private static final int AUDIO_GENRES = 6;
    private static final int AUDIO_GENRES_ID = 7;
    private static final int AUDIO_GENRES_ID_MEMBERS = 8;
    private static final int AUDIO_PLAYLISTS = 9;
    private static final int AUDIO_PLAYLISTS_ID = 10;
    private static final int AUDIO_PLAYLISTS_ID_MEMBERS = 11;
    private static final int AUDIO_ALBUMART = 12;
    private static final int AUDIO_ALBUMART_ID = 13;
    private static final int FILES = 14;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the external volume is registered here, so URIs for the internal volume match
        // nothing and throw. The device's media provider also serves the internal volume.
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO_MEDIA);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media/#", AUDIO_MEDIA_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media/#/genres", AUDIO_MEDIA_ID_GENRES);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums", AUDIO_ALBUMS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums/#", AUDIO_ALBUMS_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/genres", AUDIO_GENRES);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/genres/#", AUDIO_GENRES_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/genres/#/members", AUDIO_GENRES_ID_MEMBERS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/playlists", AUDIO_PLAYLISTS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/playlists/#", AUDIO_PLAYLISTS_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/playlists/#/members", AUDIO_PLAYLISTS_ID_MEMBERS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albumart", AUDIO_ALBUMART);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albumart/#", AUDIO_ALBUMART_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "external/file", FILES);
    }

    /**
     * The song columns of the files table after _id, as the audio views list them.
     */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, date_added, "
            + "date_modified, title, artist, album, album_id, track, year, duration, is_music, is_ringtone";

    private DatabaseHelper mDatabaseHelper;

    /**
     * Creates the library's tables and views.
     * <p>files: every file and folder; songs have media_type 2 and the audio columns, playlists
     * media_type 4 and a name, folders media_type 0. albums: one id per album name. album_art:
     * the picture file of an album. audio_genres and audio_genres_map: genres and their songs.
     * audio_playlists_map: the songs of a playlist with their play order.</p>
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null name makes SQLiteOpenHelper keep the database in memory, so the library
            // starts empty on every run. The device's provider keeps its library on disk across
            // runs.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                    + "_display_name TEXT, _size INTEGER, mime_type TEXT, "
                    + "media_type INTEGER NOT NULL DEFAULT 0, date_added INTEGER, date_modified INTEGER, "
                    + "title TEXT, artist TEXT, album TEXT, album_id INTEGER, track INTEGER, year INTEGER, "
                    + "duration INTEGER, is_music INTEGER, is_ringtone INTEGER NOT NULL DEFAULT 0, name TEXT)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT NOT NULL UNIQUE)");
            db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
            db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");

            db.execSQL("CREATE VIEW audio AS SELECT _id, " + AUDIO_COLUMNS + " FROM files WHERE media_type = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            db.execSQL("CREATE VIEW audio_playlists AS SELECT _id, _data, name, date_added, date_modified "
                    + "FROM files WHERE media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
            db.execSQL("CREATE VIEW album_info AS SELECT audio.album_id AS _id, audio.album_id AS album_id, "
                    + "album, artist, MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs, "
                    + "album_art._data AS album_art FROM audio LEFT OUTER JOIN album_art "
                    + "ON audio.album_id = album_art.album_id WHERE is_music = 1 GROUP BY audio.album_id");
            db.execSQL("CREATE VIEW audio_genres_members AS SELECT audio._id AS _id, " + AUDIO_COLUMNS
                    + ", audio_id, genre_id FROM audio_genres_map JOIN audio ON audio._id = audio_genres_map.audio_id");
            db.execSQL("CREATE VIEW audio_playlists_members AS SELECT audio_playlists_map._id AS _id, "
                    + AUDIO_COLUMNS + ", audio_id, playlist_id, play_order FROM audio_playlists_map "
                    + "JOIN audio ON audio._id = audio_playlists_map.audio_id");

            // A removed file leaves no genre or playlist links; a removed genre or playlist no members
            db.execSQL("CREATE TRIGGER files_cleanup AFTER DELETE ON files BEGIN "
                    + "DELETE FROM audio_genres_map WHERE audio_id = old._id; "
                    + "DELETE FROM audio_playlists_map WHERE audio_id = old._id OR playlist_id = old._id; END");
            db.execSQL("CREATE TRIGGER audio_genres_cleanup AFTER DELETE ON audio_genres BEGIN "
                    + "DELETE FROM audio_genres_map WHERE genre_id = old._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // one version only: the database lives in memory for one run
        }
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // This stub checks no caller permission, while the device's provider refuses reads from
        // callers without the needed storage or audio read permission.
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match(uri)) {
            case AUDIO_MEDIA:
                qb.setTables("audio");
                break;
            case AUDIO_MEDIA_ID:
                qb.setTables("audio");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case AUDIO_MEDIA_ID_GENRES:
                qb.setTables("audio_genres");
                qb.appendWhere("_id IN (SELECT genre_id FROM audio_genres_map WHERE audio_id = "
                        + uri.getPathSegments().get(3) + ")");
                break;
            case AUDIO_ALBUMS:
                qb.setTables("album_info");
                break;
            case AUDIO_ALBUMS_ID:
                qb.setTables("album_info");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case AUDIO_GENRES:
                qb.setTables("audio_genres");
                break;
            case AUDIO_GENRES_ID:
                qb.setTables("audio_genres");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                qb.setTables("audio_genres_members");
                qb.appendWhere("genre_id = " + uri.getPathSegments().get(3));
                break;
            case AUDIO_PLAYLISTS:
                qb.setTables("audio_playlists");
                break;
            case AUDIO_PLAYLISTS_ID:
                qb.setTables("audio_playlists");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                qb.setTables("audio_playlists_members");
                qb.appendWhere("playlist_id = " + uri.getPathSegments().get(3));
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
                }
                break;
            case FILES:
                qb.setTables("files");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL: " + uri);
        }
        // Not strict: the app's selections close the WHERE parenthesis to add a GROUP BY
        final Cursor cursor = qb.query(mDatabaseHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final ContentValues row = new ContentValues(values);
        final long rowId;
        final Uri newUri;
        switch (match(uri)) {
            case AUDIO_MEDIA:
                row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
                putAlbumId(db, row);
                rowId = db.insertOrThrow("files", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case AUDIO_GENRES:
                rowId = db.insertOrThrow("audio_genres", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                row.put(MediaStore.Audio.Genres.Members.GENRE_ID, uri.getPathSegments().get(3));
                rowId = db.insertOrThrow("audio_genres_map", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case AUDIO_PLAYLISTS:
                row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
                if (!row.containsKey(MediaStore.Audio.Playlists.DATE_ADDED)) {
                    row.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                }
                rowId = db.insertOrThrow("files", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, uri.getPathSegments().get(3));
                rowId = db.insertOrThrow("audio_playlists_map", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case AUDIO_ALBUMART:
                rowId = db.insertOrThrow("album_art", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case FILES:
                rowId = db.insertOrThrow("files", null, row);
                newUri = ContentUris.withAppendedId(uri, rowId);
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final ContentValues row = new ContentValues(values);
        final int count;
        switch (match(uri)) {
            case AUDIO_MEDIA:
                putAlbumId(db, row);
                count = db.update("files", row, where("media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, selection), selectionArgs);
                break;
            case AUDIO_MEDIA_ID:
                putAlbumId(db, row);
                count = db.update("files", row, where("media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " AND _id = "
                        + ContentUris.parseId(uri), selection), selectionArgs);
                break;
            case AUDIO_PLAYLISTS:
                count = db.update("files", row, where("media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST, selection), selectionArgs);
                break;
            case AUDIO_PLAYLISTS_ID:
                count = db.update("files", row, where("media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST + " AND _id = "
                        + ContentUris.parseId(uri), selection), selectionArgs);
                break;
            default:
                // Albums, genres, playlist members and files cannot be updated here and throw. The
                // device's provider accepts updates such as genre names and playlist member order.
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int count;
        switch (match(uri)) {
            case AUDIO_GENRES:
                count = db.delete("audio_genres", selection, selectionArgs);
                break;
            case AUDIO_GENRES_ID:
                count = db.delete("audio_genres", where("_id = " + ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                count = db.delete("audio_genres_map", where("genre_id = " + uri.getPathSegments().get(3),
                        selection), selectionArgs);
                break;
            case AUDIO_PLAYLISTS:
                count = db.delete("files", where("media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST, selection), selectionArgs);
                break;
            case AUDIO_PLAYLISTS_ID:
                count = db.delete("files", where("media_type = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST + " AND _id = "
                        + ContentUris.parseId(uri), selection), selectionArgs);
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                final String playlistId = uri.getPathSegments().get(3);
                count = db.delete("audio_playlists_map", where("playlist_id = " + playlistId, selection),
                        selectionArgs);
                renumberPlaylist(db, playlistId);
                break;
            // Songs and files cannot be deleted here and throw, unlike the device's provider,
            // which deletes such rows.
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Opens the picture of an album (audio/albumart/album id) for reading.
     *
     * @throws FileNotFoundException when the album has no picture.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album pictures can be opened in this stub. The device's provider also opens the
        // audio files behind audio/media URIs.
        if (match(uri) != AUDIO_ALBUMART_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        final String path = DatabaseUtils.stringForQuery(mDatabaseHelper.getReadableDatabase(),
                "SELECT IFNULL((SELECT _data FROM album_art WHERE album_id = ?), '')",
                new String[]{String.valueOf(ContentUris.parseId(uri))});
        if (path.isEmpty() || !new File(path).isFile()) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Nothing the app runs asks this provider for MIME types.
     */
    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, while the device's provider returns a directory or item MIME
        // type for these URIs.
        return null;
    }

    private static int match(Uri uri) {
        return URI_MATCHER.match(uri);
    }

    /**
     * Joins the provider's own condition with the caller's selection, in parentheses.
     */
    private static String where(String condition, String selection) {
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    /**
     * Gives a song row whose album name is set the id of that album, adding the album when
     * the name is new, as the media library keys albums by name.
     */
    private static void putAlbumId(SQLiteDatabase db, ContentValues row) {
        if (row.containsKey(MediaStore.Audio.Media.ALBUM)) {
            final String album = row.getAsString(MediaStore.Audio.Media.ALBUM);
            db.execSQL("INSERT OR IGNORE INTO albums (album) VALUES (?)", new Object[]{album});
            row.put(MediaStore.Audio.Media.ALBUM_ID, DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM albums WHERE album = ?", new String[]{album}));
        }
    }

    /**
     * Numbers the members of a playlist 1, 2, 3... in their play order, so that orders stay
     * consecutive after members were removed.
     */
    private static void renumberPlaylist(SQLiteDatabase db, String playlistId) {
        final Cursor cursor = db.rawQuery("SELECT _id FROM audio_playlists_map WHERE playlist_id = ? "
                + "ORDER BY play_order, _id", new String[]{playlistId});
        int playOrder = 1;
        while (cursor.moveToNext()) {
            db.execSQL("UPDATE audio_playlists_map SET play_order = ? WHERE _id = ?",
                    new Object[]{playOrder++, cursor.getLong(0)});
        }
        cursor.close();
    }
}

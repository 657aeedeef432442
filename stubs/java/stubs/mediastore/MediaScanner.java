/*
 * Stand-in for the device's media scanner, which puts the audio files on the device into the
 * media library (the MediaStore provider, here MediaStoreProvider). Reads the tags with mp3agic.
 */
package stubs.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Adds the audio files under a folder to the media library through the "media" provider, which
 * must be registered first.
 */
public class MediaScanner {

    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private MediaScanner() {
    }

    /**
     * Adds every audio file under the folder (recursively) that the library does not hold yet,
     * with its title, artist, album, genre, track, year, duration and album picture; records the
     * folders from the given one down to each file's parent, and each ".pla" playlist file as a
     * playlist named after the file.
     *
     * @param context the app's context; album pictures go to its files dir.
     * @param folder  the folder to scan.
     * @return the number of audio files added.
     */
    public static int scan(Context context, File folder) {
        return scanFolder(context, folder.getAbsoluteFile(), folder.getAbsoluteFile());
    }

    private static int scanFolder(Context context, File root, File folder) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        final ContentResolver resolver = context.getContentResolver();
        int added = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                added += scanFolder(context, root, file);
                continue;
            }
            final boolean audio = mimeType(file) != null;
            if ((audio || file.getName().endsWith(".pla")) && !isRecorded(resolver, file)) {
                addFolders(resolver, root, folder);
                if (audio) {
                    addAudio(context, file);
                    added++;
                } else {
                    addPlaylist(resolver, file);
                }
            }
        }
        return added;
    }

    private static boolean isRecorded(ContentResolver resolver, File file) {
        final Cursor cursor = resolver.query(FILES_URI, new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + " =?", new String[]{file.getPath()}, null);
        final boolean recorded = cursor.getCount() > 0;
        cursor.close();
        return recorded;
    }

    /**
     * Records a folder and the folders above it up to the scanned one (media type none), each
     * unless it is there already.
     */
    private static void addFolders(ContentResolver resolver, File root, File folder) {
        for (File dir = folder; dir != null; dir = dir.getParentFile()) {
            if (!isRecorded(resolver, dir)) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, dir.getPath());
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
                values.put(MediaStore.Files.FileColumns.DATE_ADDED, dir.lastModified() / 1000);
                resolver.insert(FILES_URI, values);
            }
            if (dir.equals(root)) {
                break;
            }
        }
    }

    /**
     * Records a ".pla" playlist file as a playlist named after the file (its entries are not read).
     */
    private static void addPlaylist(ContentResolver resolver, File file) {
        final String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.DATA, file.getPath());
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, file.lastModified() / 1000);
        resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Adds one audio file. Tags come from the file's ID3v2 tag, else its ID3v1 tag; the title
     * falls back to the file name and the artist and album to "&lt;unknown&gt;". A file mp3agic
     * cannot read is added with these fallbacks and a duration of 0.
     */
    private static void addAudio(Context context, File file) {
        final ContentResolver resolver = context.getContentResolver();
        final String name = file.getName();
        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        String track = null;
        String year = null;
        long duration = 0;
        byte[] picture = null;
        String pictureMimeType = null;

        try {
            final Mp3File mp3File = new Mp3File(file);
            duration = mp3File.getLengthInMilliseconds();
            final ID3v1 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag()
                    : mp3File.hasId3v1Tag() ? mp3File.getId3v1Tag() : null;
            if (tag != null) {
                title = tag.getTitle();
                artist = tag.getArtist();
                album = tag.getAlbum();
                genre = tag.getGenreDescription();
                track = tag.getTrack();
                year = tag.getYear();
            }
            if (mp3File.hasId3v2Tag()) {
                picture = mp3File.getId3v2Tag().getAlbumImage();
                pictureMimeType = mp3File.getId3v2Tag().getAlbumImageMimeType();
            }
        } catch (Exception e) {
            // not an MP3 mp3agic can read: the fallbacks below stand
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType(file));
        values.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.TITLE, orDefault(title, name.substring(0, name.lastIndexOf('.'))));
        values.put(MediaStore.Audio.Media.ARTIST, orDefault(artist, MediaStore.UNKNOWN_STRING));
        values.put(MediaStore.Audio.Media.ALBUM, orDefault(album, MediaStore.UNKNOWN_STRING));
        values.put(MediaStore.Audio.Media.TRACK, leadingNumber(track));
        values.put(MediaStore.Audio.Media.YEAR, leadingNumber(year));
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        final Uri audioUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        final long audioId = ContentUris.parseId(audioUri);

        if (genre != null && !genre.trim().isEmpty()) {
            addToGenre(resolver, audioId, genre.trim());
        }
        if (picture != null) {
            addAlbumArt(context, audioUri, picture, pictureMimeType);
        }
    }

    /**
     * Links a song to the genre of that name, adding the genre when it is new.
     */
    private static void addToGenre(ContentResolver resolver, long audioId, String genre) {
        final long genreId;
        final Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " =?",
                new String[]{genre}, null);
        if (cursor.moveToFirst()) {
            genreId = cursor.getLong(0);
        } else {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Genres.NAME, genre);
            genreId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values));
        }
        cursor.close();
        final ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, audioId);
        resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), member);
    }

    /**
     * Gives the song's album this picture, written to a file, unless the album has one already.
     */
    private static void addAlbumArt(Context context, Uri audioUri, byte[] picture, String mimeType) {
        final ContentResolver resolver = context.getContentResolver();
        final Cursor song = resolver.query(audioUri, new String[]{MediaStore.Audio.Media.ALBUM_ID},
                null, null, null);
        song.moveToFirst();
        final long albumId = song.getLong(0);
        song.close();

        final Cursor albumArt = resolver.query(ContentUris.withAppendedId(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId),
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
        albumArt.moveToFirst();
        final boolean hasArt = albumArt.getString(0) != null;
        albumArt.close();
        if (hasArt) {
            return;
        }

        final File folder = new File(context.getFilesDir(), "albumthumbs");
        final File pictureFile = new File(folder, albumId
                + ("image/png".equals(mimeType) ? ".png" : ".jpg"));
        try {
            folder.mkdirs();
            final FileOutputStream out = new FileOutputStream(pictureFile);
            out.write(picture);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.MediaColumns.DATA, pictureFile.getPath());
        resolver.insert(Uri.parse("content://media/external/audio/albumart"), values);
    }

    /**
     * The MIME type of an audio file by its extension (the audio types the app's Files tab
     * lists), or null for a file that is not audio.
     */
    private static String mimeType(File file) {
        final String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.lastIndexOf('.') < 1) {
            return null;
        }
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "mp3":
                return "audio/mpeg";
            case "wma":
                return "audio/x-ms-wma";
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            case "aac":
                return "audio/aac";
            default:
                return null;
        }
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * The number a tag value starts with ("3/12" gives 3), or null when there is none.
     */
    private static Integer leadingNumber(String value) {
        if (value == null) {
            return null;
        }
        int end = 0;
        final String trimmed = value.trim();
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(trimmed.substring(0, end));
    }
}

/*
 * Shows MediaStore audio metadata and edits it through the app's ContentResolver, always on the
 * external volume. Title, artist, album, track and year are written as single columns on the row
 * whose _ID matches the given id. Genre is not a column here: changeSongGenre removes the song
 * from every genre it belongs to, creates the named genre if no genre has that exact name, looks
 * up its id and adds the song as a member. removeEmptyGenres separately deletes genres that have
 * no members. Most writes are followed by a change notification on the media root URI, and errors
 * are caught, printed and turned into a false return.
 */
package com.pelnotra.mp3player64.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnotra.mp3player64.utils.Constants;

import java.util.ArrayList;

public class TagHandler {

    private ContentResolver mResolver;
    /**
     * Row URI taken from Constants; all five single-column updates target rows in it by _ID.
     */
    private Uri uriAudio;

    public TagHandler(final Context context) {
        mResolver = context.getContentResolver();
        uriAudio = Constants.SQL_TABLES.SONGS;
    }

    /**
     * Updates TITLE on the row with this _ID. It returns true whenever update does not throw,
     * because the affected-row count is not checked, so an id that matches no row still yields
     * true.
     */
    public boolean changeSongTitle(int songId, String textToSet) {
        boolean success = true;
        String selection = MediaStore.Audio.Media._ID + " =? ";
        String[] selectionArgs = {String.valueOf(songId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, textToSet);
        try {
            mResolver.update(uriAudio, values, selection, selectionArgs);
            // Notifies content observers on the media provider root so that registered lists and
            // cursors can reload and show the new value.
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Same update, notify and catch pattern as changeSongTitle, writing the ARTIST column.
     */
    public boolean changeSongArtist(int songId, String textToSet) {
        boolean success = true;
        String selection = MediaStore.Audio.Media._ID + " =? ";
        String[] selectionArgs = {String.valueOf(songId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ARTIST, textToSet);
        try {
            mResolver.update(uriAudio, values, selection, selectionArgs);
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Same pattern as changeSongTitle, writing the ALBUM column.
     */
    public boolean changeSongAlbum(int songId, String textToSet) {
        boolean success = true;
        String selection = MediaStore.Audio.Media._ID + " =? ";
        String[] selectionArgs = {String.valueOf(songId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, textToSet);
        try {
            mResolver.update(uriAudio, values, selection, selectionArgs);
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * The order matters. Unlinking first leaves the song in only the new genre. The existence
     * check stops a second genre with the same name from being inserted, and the id lookup happens
     * after any insert so that a newly created genre is found. Any exception from these queries is
     * caught here and returns false.
     */
    public boolean changeSongGenre(int audioId, String newGenre) {
        try {
            /**
             * Remove audioId from all existing genres first
             */
            unlinkAudioIdFromAllGenres(audioId);

            /**
             * Create the genre if it does not exist yet
             */
            if (!genreExists(newGenre)) {
                // Returning here leaves the song already removed from its old genres, so a failed
                // insert leaves it with no genre.
                if (!insertNewGenre(newGenre)) {
                    return false;
                }
            }

            /**
             * Link audioId with selected genre
             */
            return linkAudioIdToGenre(audioId, getGenreIdFromName(newGenre));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as changeSongTitle. The track is stored exactly as the given string, with no
     * parsing or range check.
     */
    public boolean changeSongTrack(int audioId, String newTrack) {
        boolean success = true;
        String selection = MediaStore.Audio.Media._ID + " =? ";
        String[] selectionArgs = {String.valueOf(audioId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TRACK, newTrack);
        try {
            mResolver.update(uriAudio, values, selection, selectionArgs);
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Same pattern as changeSongTitle, writing the YEAR column from the given string as is.
     */
    public boolean changeSongYear(int audioId, String newYear) {
        boolean success = true;
        String selection = MediaStore.Audio.Media._ID + " =? ";
        String[] selectionArgs = {String.valueOf(audioId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.YEAR, newYear);
        try {
            mResolver.update(uriAudio, values, selection, selectionArgs);
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Deletes this song's membership row from each genre that currently lists it. The genre rows
     * themselves stay; removeEmptyGenres cleans those up later.
     */
    public boolean unlinkAudioIdFromAllGenres(final int audioId) {
        ArrayList<Integer> genreIdList = getAllGenreIdsFromAudioId(audioId);
        boolean removeAudioIdFromGenre = false;
        if (genreIdList.size() > 0) {
            for (int i = 0; i < genreIdList.size(); i++) {
                final Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreIdList.get(i));
                String selection = "audio_id=?";
                String[] selectionArgs = {String.valueOf(audioId)};
                try {
                    // A failed delete in one genre is printed and the loop moves on to the
                    // remaining genres.
                    mResolver.delete(uri, selection, selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The result is true when the song had at least one genre, even if some deletes
            // failed, and false when it had none. changeSongGenre ignores it.
            removeAudioIdFromGenre = true;
        }
        return removeAudioIdFromGenre;
    }

    /**
     * Collects the _ID of each genre that the song belongs to. A null cursor gives an empty list,
     * and query exceptions are not caught here.
     */
    private ArrayList<Integer> getAllGenreIdsFromAudioId(final int audioId) {
        final ArrayList<Integer> allGenreIds = new ArrayList<>();
        final Uri uriGenre = MediaStore.Audio.Genres.getContentUriForAudioId("external", audioId);
        String[] genresProjection = {MediaStore.Audio.Genres._ID};
        Cursor cursorGenre = mResolver.query(uriGenre, genresProjection, null, null, null);
        if (cursorGenre != null) {
            while (cursorGenre.moveToNext()) {
                allGenreIds.add(cursorGenre.getInt(cursorGenre.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID)));
            }
        }
        if (cursorGenre != null) {
            cursorGenre.close();
        }
        return allGenreIds;
    }

    /**
     * Inserts a genre row with the given NAME. It reports true unless insert throws; the returned
     * URI is not examined.
     */
    private boolean insertNewGenre(final String newGenreName) {
        boolean success = true;
        try {
            final Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
            ContentValues valuesNewGenre = new ContentValues();
            valuesNewGenre.put(MediaStore.Audio.Genres.NAME, newGenreName);
            mResolver.insert(uri, valuesNewGenre);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Exact NAME match through a bound selection argument. It is true when at least one genre row
     * has that name, and false for a null cursor or no rows.
     */
    private boolean genreExists(final String newGenreName) {
        boolean genreExists = false;
        final Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] genreProjection = {MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME};
        String selection = MediaStore.Audio.Genres.NAME + " =?";
        String[] selectionArgs = {newGenreName};
        Cursor cursor = mResolver.query(uri, genreProjection, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            genreExists = true;
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return genreExists;
    }

    /**
     * Returns the _ID of the first genre row whose NAME matches exactly, or -1 when the cursor is
     * null or empty. For example, if "Rock" exists with id 7, the result is 7.
     */
    private int getGenreIdFromName(final String genreName) {
        int genreId = -1;
        final Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] genreProjection = {MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME};
        String selection = MediaStore.Audio.Genres.NAME + " =?";
        String[] selectionArgs = {genreName};
        Cursor cursor = mResolver.query(uri, genreProjection, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            genreId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return genreId;
    }

    /**
     * Inserts a membership row with AUDIO_ID into the given genre's members table, then notifies
     * observers. It returns false only if an exception is thrown.
     */
    private boolean linkAudioIdToGenre(final int audioId, final int genreId) {
        boolean success = true;
        try {
            final Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            ContentValues valuesAudioId = new ContentValues();
            valuesAudioId.put(MediaStore.Audio.Genres.Members.AUDIO_ID, audioId);
            mResolver.insert(uri, valuesAudioId);
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Reads the first genre the provider returns for this song. When the song has no genre, the
     * initial empty name is returned unchanged.
     */
    public String getGenreNameFromAudioId(final int audioId) {
        String name = "";
        final Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", audioId);
        String[] genresProjection = {MediaStore.Audio.Genres.NAME};
        Cursor cursor = mResolver.query(uri, genresProjection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * Walks every genre and queries its members table. A genre whose members cursor is null or
     * empty is deleted, and only deletions that report success are counted. For example, with five
     * genres of which two have no songs, the result is 2.
     */
    public int removeEmptyGenres() {
        Cursor cursor = null;
        Cursor cursorMembers = null;
        int removedGenreCounter = 0;
        final Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] genreProjection = {MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME};
        cursor = mResolver.query(uri, genreProjection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int genreId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
                final Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                String[] mProjection = {MediaStore.Audio.Media._ID};
                cursorMembers = mResolver.query(membersUri, mProjection, null, null, null);
                // A null member cursor is treated the same as zero members, so such a genre is
                // also deleted.
                if (cursorMembers == null || cursorMembers.getCount() == 0) {
                    // Remove genre from genre database
                    if (removeGenreFromDatabase(genreId)) {
                        removedGenreCounter++;
                    }
                }
                if (cursorMembers != null) {
                    cursorMembers.close();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return removedGenreCounter;
    }

    /**
     * Deletes the genre row by _ID from the genres URI in Constants. It returns false only when
     * delete or notifyChange throws.
     */
    private boolean removeGenreFromDatabase(int genreId) {
        boolean success = true;
        try {
            String selection = MediaStore.Audio.Genres._ID + " =? ";
            String[] selectionArgs = {String.valueOf(genreId)};
            mResolver.delete(Constants.SQL_TABLES.GENRES, selection, selectionArgs);
            mResolver.notifyChange(Uri.parse("content://media"), null);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}

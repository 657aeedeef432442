/*
 * Wraps the media store's external playlist tables through the context's ContentResolver: it looks
 * playlists up by name, creates, renames and deletes them, and adds or removes member songs. Each
 * method builds its own query, insert, update or delete against Playlists.EXTERNAL_CONTENT_URI or
 * a playlist's Members URI, and the class keeps no state besides the context. Lookups read every
 * playlist row and compare names in Java. The write methods return false only when the write call
 * in their try block throws, and they print the exception.
 */
package com.pelnotra.mp3player64.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PlaylistHandler {

    private final Context mContext;

    public PlaylistHandler(Context context){
        this.mContext = context;
    }

    // Checks if a playlist with the given name already exists in the media store
    public boolean checkIfPlaylistExists(final String playlistName) {
        // The query has no selection or projection, so every playlist row is read and compared
        // here; a null cursor or no rows gives false.
        final Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name != null && name.equals(playlistName)) {
                    // Playlist exists
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Playlist doesn't exist
        return false;
    }

    /**
     * Returns the _ID, as a string, of the first row in provider order whose name equals
     * playlistName exactly, so with duplicate names the first row wins; returns null when none
     * matches or the cursor is null.
     */
    public String getPlaylistIdByName(final String playlistName){
        final Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
        );
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Name and id of the current playlist row
                final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                final String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                if (name != null && name.equals(playlistName)) {
                    // Playlist exists
                    cursor.close();
                    return id;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Playlist doesn't exist
        return null;
    }

    // Inserts a song into the specified playlist
    public boolean addSongToPlaylist(final long playlistId, final int audioId){
        boolean result;
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        final ContentResolver resolver = this.mContext.getContentResolver();
        final String[] projection = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };

        // Only the member count is used: the new song goes after it, so 3 members give PLAY_ORDER
        // 4, and an empty or null cursor gives 1. Existing members are not checked, so the same
        // audio id can be added again.
        final Cursor cursor = resolver.query(
                uri,
                projection,
                null,
                null,
                null
        );

       int base;
        if (cursor != null && cursor.getCount() > 0) {
            base = cursor.getCount();
        } else {
            base = 0;
        }

        final ContentValues contentValues[] = new ContentValues[1];
        contentValues[0] = new ContentValues();

        contentValues[0].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base+1);
        contentValues[0].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);

        if(cursor != null){
            cursor.close();
        }

        try {
            resolver.bulkInsert(uri, contentValues);
            resolver.notifyChange(Uri.parse("content://media"), null);
            result = true;
        }catch (Throwable t) {
            t.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Inserts a playlist row without checking the name; checkIfPlaylistExists can be called first
     * to avoid duplicates. true only means insert did not throw, and the returned Uri is ignored.
     */
    public boolean createNewPlaylist(final String playlistName){
        boolean result;
        final Uri base = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final ContentValues playlistValues = new ContentValues();
        playlistValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
        // DATE_MODIFIED holds seconds, so the millisecond clock is divided by 1000 with
        // truncation, for example 5,999 ms becomes 5.
        playlistValues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);

        try {
            final ContentResolver resolver = this.mContext.getContentResolver();
            resolver.insert(base, playlistValues);
            result = true;
        }catch (Throwable t) {
            t.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Removes every member row of the playlist with that audio id, so repeated entries all go;
     * returns true unless delete throws, even when no row matched.
     */
    public boolean deleteMemberFromInternalPlaylist(long playlistId, long memberAudioId){
        ContentResolver resolver = this.mContext.getContentResolver();
        boolean result = true;
        try{
            final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            final String selection = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
            final String audio_id = Long.toString(memberAudioId);
            final String[] deleteArgs = new String[]{audio_id};
            resolver.delete(uri, selection, deleteArgs);
        }catch (Exception e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the playlist row whose _id equals the given string, bound to the placeholder;
     * returns true unless delete throws.
     */
    public boolean deletePlayList(String playlistId){
        ContentResolver resolver = this.mContext.getContentResolver();
        boolean result;
        final String whereval ="_id=?";
        final String[] whereArgs = {playlistId};
        try {
            resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, whereval, whereArgs);
            result = true;
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Sets NAME on the row with the given _id; the result is true unless update throws, whether or
     * not a row matched.
     */
    public boolean renamePlaylist(String newName, String playlistId){
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = this.mContext.getContentResolver();
        boolean result;
        final ContentValues values = new ContentValues();
        final String whereval ="_id =? ";
        final String[] whereArgs = {playlistId};
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        try{
            resolver.update(uri, values, whereval, whereArgs);
            result = true;
        }catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}

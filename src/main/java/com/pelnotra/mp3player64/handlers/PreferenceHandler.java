/*
 * Stores the player's settings and playback state as key/value pairs in one private
 * SharedPreferences file named "Preferences", with one key string per setting. The boolean save
 * methods fetch the preferences and a fresh editor, put one value and call apply(), and return
 * true once the put and apply calls finish without throwing. Each get method fetches the
 * preferences again and reads its key, falling back to a fixed default when the key is absent.
 * Song lists and equalizer arrays are stored as Gson JSON strings, and the last-played list is
 * filtered through CursorHandler when read. The preferences and editor fields are reassigned at
 * the start of every call, so no value carries over between calls.
 */
package com.pelnotra.mp3player64.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.fragments.AnimationFragment;
import com.pelnotra.mp3player64.models.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * All accessors work on the same file, so two methods that used the same key string would
 * overwrite each other's data; every key below is distinct.
 */
@SuppressWarnings("WeakerAccess")
public class PreferenceHandler {

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE, so the
     * file belongs to this app alone.
     */
    private static final int PREFERENCE_MODE_PRIVATE = 0;

    /**
     * Changing this name or any key string below points the accessors at new, empty entries, and
     * every getter then returns its default instead of the stored value.
     */
    private static final String PREFERENCE_FILE_NAME = "Preferences";
    private static final String PREFERENCE_LAST_PLAYED_SONGS = "LastPlayedSongs";
    private static final String PREFERENCE_RECENTLY_PLAYED_SONGS  = "RecentlyPlayedSongs";
    private static final String PREFERENCE_LAST_PLAYED_SONG_ID = "LastPlayedSongId";
    private static final String PREFERENCE_REMEMBER_SHUFFLE = "RememberShuffle";
    private static final String PREFERENCE_HEADSET_PLUGGED_START_PLAYING = "HeadsetPluggedStartPlaying";
    private static final String PREFERENCE_BLUETOOTH_A2DP_START_PLAYING = "BluetoothA2DPStartPlaying";
    private static final String PREFERENCE_CUSTOM_PRESET = "CustomPreset";
    private static final String PREFERENCE_LAST_PRESET_FREQS = "LastPresetFreqs";
    private static final String PREFERENCE_PRESET_POS = "PresetPOS";
    /**
     * The stored key is "SQLSortOrder", not the constant's name; existing data is found only by
     * this string.
     */
    private static final String PREFERENCE_USERSONGLIST_SORT_TYPE = "SQLSortOrder";
    private static final String PREFERENCE_SETTINGS_LANGUAGE = "Language";
    private static final String PREFERENCE_SETTINGS_STARTPAGE = "StartPage";
    private static final String PREFERENCE_SETTINGS_SLEEPTIMER_MINUTES = "Sleeptimer_Minutes";
    private static final String PREFERENCE_SETTINGS_SLEEPTIMER_HOURS = "Sleeptimer_Hours";
    private static final String PREFERENCE_SETTINGS_HIDE_UNKNOWN = "HideUnknown";
    private static final String PREFERENCE_SETTINGS_HIDE_SMALL_TRACKS = "HideSmallTracks";
    private static final String PREFERENCE_SETTINGS_HIDE_SMALL_TRACKS_LOWER_AS = "HideSmallTracksLowerAs";
    private static final String PREFERENCE_SETTINGS_AUTO_DOWNLOAD_ARTIST_ART = "AutoDownloadArtistArt";
    private static final String PREFERENCE_SETTINGS_AUTO_DOWNLOAD_ALBUM_ART = "AutoDownloadAlbumArt";
    private static final String PREFERENCE_SETTINGS_SHOW_ID3_COVER = "ShowID3Cover";
    private static final String PREFERENCE_BATCH_AD_FREE = "BatchAdFree";
    /**
     * Holds an int written by setAMTypePlayerOpen, separate from the boolean under "BatchAdFree"
     * despite the similar key.
     */
    private static final String PREFERENCE_BATCH_AD_FREE2 = "BatchAdFree2";
    private static final String PREFERENCE_INTRO = "IntroWasShown";

    /**
     * Reassigned by every method before use, so it never holds a reference that a later call
     * depends on.
     */
    private SharedPreferences preferenceSettings;
    /**
     * Set by each save method just before its put; getRecentlyPlayedSongs does not touch it, so
     * savedRecentlyPlayedSong can call that getter between edit() and apply() without losing its
     * editor.
     */
    private SharedPreferences.Editor preferenceEditor;
    private final Context mContext;
    /**
     * Used only by getLastPlayedSongList, to check whether each stored song id still exists.
     */
    private final CursorHandler cursorHandler;

    /**
     * The CursorHandler is built here from the same context, so every instance creates one even if
     * the last-played list is never read.
     */
    public PreferenceHandler(Context context) {
        this.mContext = context;
        this.cursorHandler = new CursorHandler(mContext);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * true means the value is queued, not that it reached storage.
     */
    public boolean saveIntroWasShown(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_INTRO, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getIntroWasShown() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to false, so a fresh install reports that the intro has not been shown.
        return preferenceSettings.getBoolean(PREFERENCE_INTRO, false);
    }

    public boolean saveBatchIsAdFreeVersion(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_BATCH_AD_FREE, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception ignored) {}

        return success;
    }

    public boolean getBatchIsAdFreeVersion() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to false when the key was never written.
        return preferenceSettings.getBoolean(PREFERENCE_BATCH_AD_FREE, false);
    }

    /**
     * Has no try block and no return value, so any exception from the put or apply reaches the
     * caller.
     */
    public void setAMTypePlayerOpen(int value) {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();

        preferenceEditor.putInt(PREFERENCE_BATCH_AD_FREE2, value);
        preferenceEditor.apply();
    }

    public int getAMTypePlayerOpen(AnimationFragment animationFragment) {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Reads the int under "BatchAdFree2"; 0 is returned when setAMTypePlayerOpen was never
        // called.
        return preferenceSettings.getInt(PREFERENCE_BATCH_AD_FREE2, 0);
    }

    /**
     * Serializes the whole list, each Song with its fields, into one JSON string that replaces any
     * earlier list under this key.
     */
    public boolean savedLastPlayedSongList(List<Song> lastPlayedSongList) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            Gson gson = new Gson();
            String json = gson.toJson(lastPlayedSongList);
            preferenceEditor.putString(PREFERENCE_LAST_PLAYED_SONGS, json);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    /**
     * Returns null when nothing was saved; otherwise it returns the saved songs minus any whose id
     * CursorHandler no longer finds. The filtered result is not written back, so removed entries
     * stay in storage and are checked again on every read, one lookup per song.
     */
    public List<Song> getLastPlayedSongList() {
        List<Song> lastPlayedSongBatch = null;

        Gson gsonRead = new Gson();
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        String jsonRead = preferenceSettings.getString(PREFERENCE_LAST_PLAYED_SONGS, null);

        if (jsonRead != null) {
            // The anonymous TypeToken subclass keeps the generic type List<Song>, which erasure
            // would otherwise drop, so Gson builds Song objects rather than generic maps.
            Type type = new TypeToken<List<Song>>() {}.getType();
            lastPlayedSongBatch = gsonRead.fromJson(jsonRead , type);
            // A JSON list that parses to null or to an empty list is returned as is, without any
            // lookups.
            if (lastPlayedSongBatch != null && lastPlayedSongBatch.size() > 0) {
                // Walking from the end lets remove(i) shift only elements already checked.
                // Example: [A, B, C] with B missing: i=2 keeps C, i=1 removes B giving [A, C], i=0
                // keeps A. A forward loop would skip the element after each removal.
                for (int i = lastPlayedSongBatch.size() - 1; i >= 0; i--) {
                    if (!cursorHandler.checkIfAudioIdExist(lastPlayedSongBatch.get(i).getID()))
                        lastPlayedSongBatch.remove(i);
                }
            }
        }

        return lastPlayedSongBatch;
    }

    public boolean saveLastSongId(int value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putInt(PREFERENCE_LAST_PLAYED_SONG_ID, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public int getLastSongId() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // -1 is the default when no song id was saved, so callers can tell "none" apart from a
        // real id.
        return preferenceSettings.getInt(PREFERENCE_LAST_PLAYED_SONG_ID, -1);
    }

    /**
     * Reads the stored list through getRecentlyPlayedSongs, puts the new song at the front and
     * writes the whole list back, so the newest play is at index 0. Repeated plays of the same
     * song are stored again without deduplication.
     */
    public boolean savedRecentlyPlayedSong(Song song) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();

        List<Song> recentlyPlayedSongs = getRecentlyPlayedSongs();
        if (recentlyPlayedSongs == null) {
            recentlyPlayedSongs = new ArrayList<>();
        }
        // Only an exact size of 100 triggers the drop. Example: 100 entries lose index 99, the
        // oldest, to leave 99, and the add at index 0 brings the count back to 100; below 100 the
        // list grows by one per call.
        if (recentlyPlayedSongs.size() == 100) {
            recentlyPlayedSongs.remove(recentlyPlayedSongs.size() - 1);
        }
        recentlyPlayedSongs.add(0, song);
        try {
            Gson gson = new Gson();
            String json = gson.toJson(recentlyPlayedSongs);
            preferenceEditor.putString(PREFERENCE_RECENTLY_PLAYED_SONGS, json);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    /**
     * Unlike getLastPlayedSongList, no check against CursorHandler is made, so songs that no
     * longer exist are returned too; null means nothing was saved yet.
     */
    public List<Song> getRecentlyPlayedSongs() {
        List<Song> recentlyPlayedSongs = null;

        Gson gsonRead = new Gson();
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        String jsonRead = preferenceSettings.getString(PREFERENCE_RECENTLY_PLAYED_SONGS, null);

        if (jsonRead != null) {
            Type type = new TypeToken<List<Song>>() {}.getType();
            recentlyPlayedSongs = gsonRead.fromJson(jsonRead , type);
        }

        return recentlyPlayedSongs;
    }

    public boolean saveShuffleModeWasOn(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_REMEMBER_SHUFFLE, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getShuffleModeWasOn() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        return preferenceSettings.getBoolean(PREFERENCE_REMEMBER_SHUFFLE, false);
    }

    public boolean saveHeadsetPluggedStartPlaying(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_HEADSET_PLUGGED_START_PLAYING, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getHeadsetPluggedStartPlaying() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        return preferenceSettings.getBoolean(PREFERENCE_HEADSET_PLUGGED_START_PLAYING, false);
    }

    public boolean saveBluetoothPluggedStartPlaying(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_BLUETOOTH_A2DP_START_PLAYING, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getBluetoothPluggedStartPlaying() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        return preferenceSettings.getBoolean(PREFERENCE_BLUETOOTH_A2DP_START_PLAYING, false);
    }

    /**
     * Gson writes the short array as a JSON number array; getCustomPreset reads it back with the
     * same element order.
     */
    public boolean saveCustomPreset(short[] values) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            Gson gson = new Gson();
            String json = gson.toJson(values);
            preferenceEditor.putString(PREFERENCE_CUSTOM_PRESET, json);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    /**
     * Stored under its own key, independent of the custom preset, and read back by getLastPreset.
     */
    public boolean saveLastPresetFreq(short[] values) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            Gson gson = new Gson();
            String json = gson.toJson(values);
            preferenceEditor.putString(PREFERENCE_LAST_PRESET_FREQS, json);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    /**
     * Paired with getPresetPos, which returns -1 when this was never called.
     */
    public boolean savePresetPos(int value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putInt(PREFERENCE_PRESET_POS, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    /**
     * Returns null when no custom preset was saved, so callers must handle a missing array before
     * indexing it.
     */
    public short[] getCustomPreset() {
        short[] customPresetFrequency = null;

        Gson gsonRead = new Gson();
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        String jsonRead = preferenceSettings.getString(PREFERENCE_CUSTOM_PRESET, null);

        if (jsonRead != null) {
            Type type = new TypeToken<short[]>() {}.getType();
            customPresetFrequency = gsonRead.fromJson(jsonRead, type);
        }

        return customPresetFrequency;
    }

    /**
     * Like getCustomPreset but for the last-used values; null when saveLastPresetFreq was never
     * called.
     */
    public short[] getLastPreset() {
        short[] lastPresetFrequency = null;

        Gson gsonRead = new Gson();
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        String jsonRead = preferenceSettings.getString(PREFERENCE_LAST_PRESET_FREQS, null);

        if (jsonRead != null) {
            Type type = new TypeToken<short[]>() {}.getType();
            lastPresetFrequency = gsonRead.fromJson(jsonRead, type);
        }

        return lastPresetFrequency;
    }

    public int getPresetPos() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // -1 is the default, distinct from any position of 0 or above.
        return preferenceSettings.getInt(PREFERENCE_PRESET_POS, -1);
    }

    /**
     * The string is stored as given; a null value is passed straight to putString.
     */
    public boolean saveSQLSortOrder(String value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putString(PREFERENCE_USERSONGLIST_SORT_TYPE, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public String getSQLSortOrder() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Returns null when no sort order was saved, leaving the choice of fallback to the caller.
        return preferenceSettings.getString(PREFERENCE_USERSONGLIST_SORT_TYPE, null);
    }

    public boolean saveSettingsLanguage(String value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putString(PREFERENCE_SETTINGS_LANGUAGE, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public String getSettingsLanguage() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Null when no language was saved.
        return preferenceSettings.getString(PREFERENCE_SETTINGS_LANGUAGE, null);
    }

    /**
     * The int is stored unchecked; getStartPage treats it as a resource id.
     */
    public boolean saveStartPage(int value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putInt(PREFERENCE_SETTINGS_STARTPAGE, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public int getStartPage() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to the resource id R.id.dg_settings_rdb_songs, so the stored value is expected
        // to be a resource id of the same kind.
        return preferenceSettings.getInt(PREFERENCE_SETTINGS_STARTPAGE, R.id.dg_settings_rdb_songs);
    }

    /**
     * Hours and minutes are kept under separate keys and written by separate calls; neither is
     * range-checked here.
     */
    public boolean saveSleepTimeHour(int value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putInt(PREFERENCE_SETTINGS_SLEEPTIMER_HOURS, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public int getSleepTimeHour() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to 0 when never saved.
        return preferenceSettings.getInt(PREFERENCE_SETTINGS_SLEEPTIMER_HOURS, 0);
    }

    public boolean saveSleepTimeMinute(int value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putInt(PREFERENCE_SETTINGS_SLEEPTIMER_MINUTES, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public int getSleepTimeMinutes() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to 0, so a timer read before either value is saved comes back as 0 hours and 0
        // minutes.
        return preferenceSettings.getInt(PREFERENCE_SETTINGS_SLEEPTIMER_MINUTES, 0);
    }

    public boolean saveSqlFilterHideUnknown(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_SETTINGS_HIDE_UNKNOWN, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    /**
     * Defaults to false, so nothing is hidden until the setting is saved.
     */
    public boolean getSqlFilterHideUnknown() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        return preferenceSettings.getBoolean(PREFERENCE_SETTINGS_HIDE_UNKNOWN, false);
    }

    public boolean saveSqlFilterHideSmallTracks(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_SETTINGS_HIDE_SMALL_TRACKS, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getSqlFilterHideSmallTracks() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to false; the threshold from getSqlFilterHideSmallTracksLowerAs is stored
        // separately and kept even while this flag is off.
        return preferenceSettings.getBoolean(PREFERENCE_SETTINGS_HIDE_SMALL_TRACKS, false);
    }

    /**
     * The threshold is stored as given, with no lower or upper bound.
     */
    public boolean saveSqlFilterHideSmallTracksLowerAs(int value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putInt(PREFERENCE_SETTINGS_HIDE_SMALL_TRACKS_LOWER_AS, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public int getSqlFilterHideSmallTracksLowerAs() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Returns 20000 when no threshold was saved.
        return preferenceSettings.getInt(PREFERENCE_SETTINGS_HIDE_SMALL_TRACKS_LOWER_AS, 20000);
    }

    public boolean saveSettingsAutoDownloadArtistArt(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_SETTINGS_AUTO_DOWNLOAD_ARTIST_ART, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getSettingsAutoDownloadArtistArt() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to true, unlike the album-art and ID3-cover settings, which default to false.
        return preferenceSettings.getBoolean(PREFERENCE_SETTINGS_AUTO_DOWNLOAD_ARTIST_ART, true);
    }

    public boolean saveSettingsAutoDownloadAlbumArt(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_SETTINGS_AUTO_DOWNLOAD_ALBUM_ART, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getSettingsAutoDownloadAlbumArt() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to false when never saved.
        return preferenceSettings.getBoolean(PREFERENCE_SETTINGS_AUTO_DOWNLOAD_ALBUM_ART, false);
    }

    public boolean saveSettingsShowID3Cover(boolean value) {
        boolean success = false;

        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);
        preferenceEditor = preferenceSettings.edit();
        try {
            preferenceEditor.putBoolean(PREFERENCE_SETTINGS_SHOW_ID3_COVER, value);
            preferenceEditor.apply();
            success = true;
        } catch (Exception | Error ignored) {}

        return success;
    }

    public boolean getSettingsShowID3Cover() {
        preferenceSettings = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, PREFERENCE_MODE_PRIVATE);

        // Defaults to false until saveSettingsShowID3Cover stores a value.
        return preferenceSettings.getBoolean(PREFERENCE_SETTINGS_SHOW_ID3_COVER, false);
    }

}

package com.pelnotra.mp3player64.models;

/**
 * A song of the device's media library, as the service queues it and the preferences store it (JSON).
 */
public class Song {
    private final long id;
    private final String title;
    private final String artist;
    private final int duration;
    private final String album;
    private final long albumId;
    private final String albumBmpUri;

    public Song(long id, String title, String artist, int duration, String album, long albumId, String albumBmpUri) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.album = album;
        this.albumId = albumId;
        this.albumBmpUri = albumBmpUri;
    }

    /**
     * @return the audio id of the song in the media library
     */
    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * @return the duration in milliseconds
     */
    public int getDuration() {
        return duration;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * @return the album art uri as a string, or null when unknown
     */
    public String getAlbumBmpUri() {
        return albumBmpUri;
    }
}

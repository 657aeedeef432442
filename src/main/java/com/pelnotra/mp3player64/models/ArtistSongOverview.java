/*
 * Immutable holder pairing a list type with an album id and name; the constructor stores its three
 * arguments unchanged and the getters return them.
 */
package com.pelnotra.mp3player64.models;

import com.pelnotra.mp3player64.utils.ListType;

public class ArtistSongOverview {
    private final ListType type;
    private final int albumId;
    private final String albumName;

    public ArtistSongOverview(ListType type, int id, String name) {
        this.type = type;
        this.albumId = id;
        this.albumName = name;
    }

    public ListType getType() {
        return type;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }
}

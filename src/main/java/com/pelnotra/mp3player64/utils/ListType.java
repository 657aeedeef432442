package com.pelnotra.mp3player64.utils;

/**
 * Kind of song list being shown or played.
 */
public enum ListType {
    /**
     * Declaration order sets ordinal(), so add new values at the end to keep stored ordinals
     * stable.
     */
    LIBRARY,
    SINGLE,
    ARTIST,
    ALBUM,
    PLAYLIST,
    GENRE,
    DIRECTORY,
    LAST_PLAYED,
    CUSTOM
}

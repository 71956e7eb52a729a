/*
 * Holds the latest playlist from each hook in a static volatile field, so any thread sees the
 * newest value; each call replaces the previous one.
 */
package com.garnetro.doctorandroid89;

/**
 * The player's hooks for the playlist manager. The player itself is not part of this code: the
 * hooks keep the playlist handed to them for it.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }
}

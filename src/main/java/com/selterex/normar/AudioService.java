package com.selterex.normar;

/**
 * Stand-in for the player's playback service, which is not part of this code: it only keeps the
 * playlist that the PlaylistManager told it of last.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

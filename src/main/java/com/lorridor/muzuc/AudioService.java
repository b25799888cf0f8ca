package com.lorridor.muzuc;

/**
 * Keeps the playlist PlaylistManager last loaded or expanded. No code in this app plays audio, so
 * there is no player to hand it to.
 */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

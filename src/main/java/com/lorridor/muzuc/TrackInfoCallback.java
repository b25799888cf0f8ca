package com.lorridor.muzuc;

/**
 * Receives the tags read from a fetched track, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

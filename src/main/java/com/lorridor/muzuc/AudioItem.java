/*
 * Holds one playlist track's URL, title, description and track type in final fields, each set once
 * by the constructor.
 */
package com.lorridor.muzuc;

/**
 * One track of a playlist.
 */
final class AudioItem {

    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}

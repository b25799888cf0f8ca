package com.lorridor.muzuc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The tags of a track, read from the ID3v1 tag in the last 128 bytes of its file.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;

    /** Returns the file's tags, or null when it has no ID3v1 tag. */
    static TrackInfo read(File file) throws IOException {
        byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < tag.length) {
                return null;
            }
            in.seek(in.length() - tag.length);
            in.readFully(tag);
        }
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = field(tag, 33, 30);
        info.album = field(tag, 63, 30);
        info.year = field(tag, 93, 4);
        return info;
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}

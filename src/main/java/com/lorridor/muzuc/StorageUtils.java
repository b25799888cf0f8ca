package com.lorridor.muzuc;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    /** Whether the external storage, which holds the audio cache, is mounted for writing. */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

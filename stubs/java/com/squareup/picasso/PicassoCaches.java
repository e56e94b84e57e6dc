/*
 * Cache clearing for Picasso 2.5.2, which has no public call for it: clearMemoryCache empties a Picasso's memory
 * cache (a package-private field, hence this package); clearDiskCache deletes the files in a disk cache directory.
 */
package com.squareup.picasso;

import java.io.File;

public final class PicassoCaches {
    private PicassoCaches() {
    }

    public static void clearMemoryCache(Picasso picasso) {
        picasso.cache.clear();
    }

    public static void clearDiskCache(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDiskCache(file);
                }
                file.delete();
            }
        }
    }
}

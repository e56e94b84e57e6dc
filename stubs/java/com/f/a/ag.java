/* Replacement for the obfuscated Picasso disk-cache helper (com.f.a.ag): a(dir) deletes the cache directory's files. */
package com.f.a;

import java.io.File;

public class ag {
    public static void a(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    a(file);
                }
                file.delete();
            }
        }
    }
}

package com.lanmeria.bible.util;

import java.io.File;

/**
 * File helpers. None of them throws.
 */
public class Disk {

    /**
     * The app's cache directory, created if missing. Android sets "java.io.tmpdir" to the
     * application's cache directory when the process starts. The path has no trailing "/".
     */
    public static File getTempFolder() {
        File dir = new File(System.getProperty("java.io.tmpdir", "/tmp"));
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * "maps/x.png" gives "maps/x". A dot in a directory name is not an extension.
     */
    public static String stripExtension(String filename) {
        if (filename == null)
            return null;
        int dot = filename.lastIndexOf('.');
        if (dot <= filename.lastIndexOf('/'))
            return filename;
        return filename.substring(0, dot);
    }

    public static void deleteRecursive(String path) {
        if (path != null)
            deleteDirectory(new File(path));
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing path is ignored.
     */
    public static void deleteDirectory(File dir) {
        if (dir == null || !dir.exists())
            return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children)
                deleteDirectory(child);
        }
        dir.delete();
    }
}

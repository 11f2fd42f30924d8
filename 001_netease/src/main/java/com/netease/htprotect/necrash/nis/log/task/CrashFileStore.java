/*
 * Holds the crash folder set by init and lists its files. The static helpers read and delete files
 * at any path and need no init.
 */
package com.netease.htprotect.necrash.nis.log.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.netease.htprotect.network.StreamUtils;

/**
 * The folder that holds crash files until they are uploaded.
 */
public final class CrashFileStore {
    private static final CrashFileStore instance = new CrashFileStore();
    private File dir;

    public static CrashFileStore getInstance() {
        return instance;
    }

    public void init(String path) {
        dir = new File(path);
        // An existing folder is fine, and the result of mkdirs is not checked.
        dir.mkdirs();
    }

    public File[] listCrashFiles() {
        // Before init, or when the folder cannot be listed, an empty array is returned instead of
        // null.
        File[] files = dir == null ? null : dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The file's text as UTF-8, or "" when it cannot be read.
     */
    public static String readLogInfo(String path) throws UnsupportedEncodingException {
        byte[] data;
        try {
            data = StreamUtils.readBytes(new FileInputStream(path));
        } catch (IOException e) {
            // A missing or unreadable file reads as an empty string.
            return "";
        }
        return data == null ? "" : new String(data, "utf-8");
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}

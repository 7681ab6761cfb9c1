/*
 * Recursively deletes everything inside a folder and leaves the folder itself in place.
 */
package com.calverex.ksout.utils;

import java.io.File;

public class MyFileUtils {

    /**
     * 删除文件夹中的所有内容，保留文件夹本身
     */
    public static void clearFolder(File folder) {
        File[] files = folder.listFiles();
        // A null listing means the path is not a readable directory, so the call ends quietly.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subfolder is emptied first because deleting a directory only succeeds once it
                // has no entries.
                clearFolder(file);
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}

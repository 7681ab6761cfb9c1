/*
 * Builds, creating on demand, a folder tree under the app's external pictures directory, with
 * photo-collection files resolved inside its photoCollect subfolder.
 */
package com.calverex.ksout;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MyFileManager {

    public static File getRootDir(Context context) {
        File rootDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "calverex");
        if (!rootDir.exists()) {
            // The mkdirs result is ignored, so callers may get a directory that still does not
            // exist.
            rootDir.mkdirs();
        }
        return rootDir;
    }

    public static File getPhotoCollectDir(Context context) {
        File photoCollectDir = new File(getRootDir(context), "photoCollect");
        if (!photoCollectDir.exists()) {
            photoCollectDir.mkdirs();
        }
        return photoCollectDir;
    }

    public static File getCollectPhoto(Context context, String name) {
        File file = getPhotoCollectDir(context);
        // Returns null only when the folder could not be created; the returned File is just a path
        // and is not created on disk.
        if (file.exists()) {
            return new File(file, name);
        }
        return null;
    }
}

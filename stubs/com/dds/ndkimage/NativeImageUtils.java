// Stand-in for the native JPEG compressor (a libjpeg build behind JNI): compressBitmap writes the
// bitmap as a JPEG of the given quality over the file at outPath, with Android's own encoder.
package com.dds.ndkimage;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class NativeImageUtils {

    /**
     * @return whether the file was written
     */
    public static boolean compressBitmap(Bitmap bitmap, int quality, String outPath) {
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

// Stand-in for OpenCV's Android Bitmap glue: copies the bitmap's pixels into an 8-bit RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        Bitmap argb = bmp.getConfig() == Bitmap.Config.ARGB_8888 ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer rgba = ByteBuffer.allocate(argb.getRowBytes() * argb.getHeight());
        argb.copyPixelsToBuffer(rgba);
        mat.create(argb.getHeight(), argb.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba.array());
    }
}

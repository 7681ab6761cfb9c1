// Stand-in for the face SDK's bitmap conversions: the pixels as packed BGR (3 bytes a pixel) or
// RGBA (4 bytes a pixel), row by row.
package com.megvii.facepp.multi.sdk.utils;

import android.graphics.Bitmap;

public class ImageTransformUtils {

    public static byte[] bitmap2BGR(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            bgr[i * 3] = (byte) c;
            bgr[i * 3 + 1] = (byte) (c >> 8);
            bgr[i * 3 + 2] = (byte) (c >> 16);
        }
        return bgr;
    }

    public static byte[] bitmap2RGBA(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        return rgba;
    }

    private static int[] pixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}

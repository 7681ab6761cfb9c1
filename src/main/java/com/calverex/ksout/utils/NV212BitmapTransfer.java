/*
 * Converts a camera NV21 frame into an opaque ARGB_8888 bitmap using full-range BT.601
 * coefficients. The object keeps no state, so its constructor and destroy do nothing and one
 * instance can serve several threads.
 */
package com.calverex.ksout.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 相机 NV21 数据转为 Bitmap（全范围 BT.601），不持有任何状态，可在多个线程中使用
 */
public class NV212BitmapTransfer {

    public NV212BitmapTransfer(Context context) {
    }

    public Bitmap transfer(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // The chroma rows start after the width*height luma plane, with one row of interleaved
            // V,U pairs for every two luma rows.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                // x & ~1 picks the even column, so each pair of pixels shares one V byte (first)
                // and one U byte (second), both centred by subtracting 128.
                int v = (nv21[uvRow + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 转换不占用资源，无需释放
     */
    public void destroy() {
    }

    /**
     * Rounds and limits a channel to 0..255: 300.4 becomes 255 and -3 becomes 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}

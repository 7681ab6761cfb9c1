/*
 * Multiplies each pixel's existing alpha by a mask value, which keeps the person or, when
 * reversed, the background. The result is returned as a new ARGB_8888 bitmap.
 */
package com.calverex.ksout.utils;

import android.graphics.Bitmap;

/**
 * 人体抠像结果处理
 */
public class SegResultHandleUtils {

    /**
     * 按抠像数据设置透明度：人体保留，背景透明
     *
     * @param mask       抠像数据，每个像素一个 0..1 的值，下标为 y * width + x
     * @param reverse    为 true 时反过来，背景保留，人体透明
     * @param recycleSrc 为 true 时回收原图
     */
    public static Bitmap setBitmapAlpha(Bitmap src, float[] mask, boolean reverse, boolean recycleSrc) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Mask values are limited to 0..1, and the mask must hold at least width*height
            // entries.
            float value = Math.max(0f, Math.min(1f, mask[i]));
            if (reverse) {
                value = 1f - value;
            }
            // Example: alpha 255 with mask 0.5 gives 128; the unsigned shift keeps the alpha byte
            // positive.
            int alpha = Math.round((pixels[i] >>> 24) * value);
            pixels[i] = (alpha << 24) | (pixels[i] & 0xFFFFFF);
        }
        // The pixels have already been copied out, so recycling the source here does not affect
        // the result.
        if (recycleSrc) {
            src.recycle();
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

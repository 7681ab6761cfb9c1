/*
 * Decodes an image file at reduced size. A bounds-only decode reads the dimensions without pixels,
 * a power-of-two sample size is chosen from them, and a second decode returns the smaller bitmap.
 */
package com.calverex.ksout.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LocalPhotoLoader {

    /**
     * 加载本地图片，按 2 的倍数缩小到不超过给定的宽高
     */
    public static Bitmap loadSmallPhoto(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 image with limits 1000x1000 tries 1, 2, then 4 and stops at 4,
        // because 1000 and 750 no longer exceed the limits; the result is about 1000x750.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}

/*
 * Converts Bitmaps to and from JPEG bytes, either shrinking an image toward a size limit in
 * kilobytes or encoding it to and decoding it from Base64 text.
 */
package cn.seldevia.zk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageUitl {
    /**
     * Returns a bitmap whose JPEG encoding aims at size KB, and recycles the input on both return
     * paths, so the caller must not use image afterwards. Quality starts at 100 and drops by 10
     * while the output is too large and the quality is above 30, so 30 is the lowest quality
     * tried.
     */
    public static Bitmap comppress(Bitmap image, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while ((baos.toByteArray().length) > (size * 1024) && (options > 30)) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // When quality reduction alone met the limit, the compressed bytes are decoded back at
        // full dimensions.
        if ((baos.toByteArray().length) <= (size * 1024)) {
            Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
            image.recycle();
            return bitmap;
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        // 此时返回bm为空
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;

        // The sample size is the overshoot ratio rounded up, e.g. 250 KB against a 100 KB limit
        // gives ceil(2.5) = 3.
        int inSampleSize = (int) Math.ceil((double) baos.toByteArray().length / (size * 1024));
        newOpts.inSampleSize = inSampleSize;//设置缩放比例
        // RGB_565 uses two bytes per pixel instead of the four of the default ARGB_8888.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
        image.recycle();
        return bitmap;
    }

    /**
     * Bitmap转字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap; otherwise the JPEG is encoded at quality 100, and
        // Base64.DEFAULT inserts line breaks into the text.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 字符串转Bitmap
     */
    public static Bitmap base64ToBitmap(String base64Str) {
        // Flag 0 is Base64.DEFAULT, matching bitmapToBase64; malformed input makes decode throw
        // IllegalArgumentException, and bytes that are not an image give a null bitmap.
        byte[] bytes = Base64.decode(base64Str, 0);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}

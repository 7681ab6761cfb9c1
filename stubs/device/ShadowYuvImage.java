// Stands in for the device's JPEG encoder behind android.graphics.YuvImage.compressToJpeg under
// Robolectric, where the native part writes nothing and answers false. YuvImage's own checks and its
// cropping offsets stay; this turns the NV21 rectangle into pixels (full-range BT.601, as cameras give it)
// and has Bitmap encode them as JPEG. YUY2 stays unsupported: it answers false.
package device;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int chroma = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                float v = (yuv[chroma] & 0xff) - 128;
                float u = (yuv[chroma + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000
                        | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344136f * u - 0.714136f * v) << 8
                        | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}

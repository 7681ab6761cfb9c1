/*
 * Rotates, mirrors and crops camera frames held as NV21 byte arrays: a full-size luma plane
 * followed by a half-height plane of interleaved V,U pairs. Results go into an NV21Frame passed by
 * the caller, with rotateYUV420 choosing among the two rotation helpers by angle and updating
 * width and height. Mirroring works in place on the input array, while rotation and cropping
 * allocate new arrays.
 */
package com.calverex.ksout;

import android.graphics.Rect;

public class KsNV21Utils {

    public static void rotateYUV420(byte[] nv21, int w, int h, int rotation, NV21Frame result) {
        byte[] out = nv21;
        int rw = w, rh = h;
        // Folds any integer angle into 0..359; for example, -90 becomes ((-90 % 360) + 360) % 360
        // = 270.
        rotation = ((rotation % 360) + 360) % 360;
        switch (rotation) {
            case 90:
                out = rotateYUV420Degree90(nv21, w, h);
                rw = h;
                rh = w;
                break;
            case 180:
                out = rotateYUV420Degree180(nv21, w, h);
                break;
            // 270 is built as a 90 rotation followed by a 180 rotation on the rotated h-by-w
            // image, hence the swapped sizes in the second call.
            case 270:
                out = rotateYUV420Degree90(nv21, w, h);
                out = rotateYUV420Degree180(out, h, w);
                rw = h;
                rh = w;
                break;
            // 0 and any angle that is not a multiple of 90 keep the original array and size.
            default:
        }
        if (result != null) {
            result.nv21 = out;
            result.width = rw;
            result.height = rh;
        }
    }

    public static byte[] rotateYUV420Degree180(byte[] nv21, int w, int h) {
        byte[] yuv = new byte[w * h * 3 / 2];
        int yStartDst = 0;
        int yStartSrc = w * h - 1;
        for (int i = yStartSrc; i >= 0; i--) {
            yuv[yStartDst++] = nv21[i];
        }
        // Chroma is copied pair by pair from the last pair backwards, each pair written in its
        // original V then U order; i moves two bytes per pass.
        int yuvStartDst = w * h;
        int yuvStartSrc = w * h * 3 / 2 - 1;
        //由于nv21的v和u顺序是颠倒的，所以这里也要倒着处理
        for (int i = yuvStartSrc; i >= w * h; i--) {
            yuv[yuvStartDst++] = nv21[i - 1];
            yuv[yuvStartDst++] = nv21[i];
            i--;
        }
        return yuv;
    }

    public static byte[] rotateYUV420Degree90(byte[] nv21, int w, int h) {
        byte[] yuv = new byte[w * h * 3 / 2];
        //旋转y
        int yStartDst = 0;
        // Example with 2x2 luma a b / c d: column 0 read bottom-up gives c a, and column 1 gives d
        // b, so the top row ends up as the right column.
        for (int i = 0; i < w; i++) { //表示列
            for (int j = h - 1; j >= 0; j--) {  //表示行，从下往上读取即顺时针旋转90度
                yuv[yStartDst++] = nv21[i + j * w]; //源索引映射为【i + j*w】
            }
        }
        int yuvStartDst = w * h * 3 / 2 - 1;
        //旋转vu，从末尾倒序写入
        for (int i = w - 1; i > 0; i -= 2) {
            for (int j = 0; j < h / 2; j++) {  //j 表示行
                int index = w * j + w * h;
                yuv[yuvStartDst--] = nv21[index + i];
                yuv[yuvStartDst--] = nv21[index + i - 1];
            }
        }
        return yuv;
    }

    /**
     * 水平镜像NV21数据
     *
     * @param src    原始数据
     * @param w      宽度
     * @param h      高度
     * @param result 成员赋值
     */
    public static void mirrorNV21(byte[] src, int w, int h, NV21Frame result) {
        // Luma rows are reversed byte by byte in place, modifying the caller's array.
        for (int i = 0; i < h; i++) {
            int left = w * i;
            int right = left + w - 1;
            while (left < right) {
                byte tmp = src[left];
                src[left++] = src[right];
                src[right--] = tmp;
            }
        }
        int offset = w * h;
        // Chroma rows are reversed by pair so each V stays before its U; with w = 4, left 0 and
        // right 2 swap the V bytes, then the U bytes at 1 and 3, after which right -= 3 moves
        // right to 0 and the loop ends.
        for (int i = 0; i < h / 2; i++) {
            int left = i * w + offset;
            int right = left + w - 2;
            while (left < right) {
                byte vtmp = src[left];
                src[left++] = src[right];
                src[right++] = vtmp;
                byte utmp = src[left];
                src[left++] = src[right];
                src[right] = utmp;
                right -= 3;
            }
        }
        // Only nv21 is set because mirroring keeps width and height.
        if (result != null)
            result.nv21 = src;

    }

    /**
     * 裁剪NV21数据
     *
     * @param src    原始数据
     * @param w      宽度
     * @param h      高度
     * @param rect   裁剪区域
     * @param result 保存结果处
     */
    public static void clipNV21(byte[] src, int w, int h, Rect rect, NV21Frame result) {
        // Converts the Rect to left, top, width and height.
        clipNV21(src, w, h, rect.left, rect.top, rect.width(), rect.height(), result);
    }

    public static void clipNV21(byte[] src, int w, int h, int l, int t, int nw, int nh, NV21Frame result) {
        // A region that runs past the frame empties the result to null and zero size instead of
        // cropping.
        if (l > w || t > h || (l + nw) > w || (t + nh) > h) {
            if (result != null) {
                result.nv21 = null;
                result.width = 0;
                result.height = 0;
            }
            return;
        }

        // Offsets and sizes are rounded down to multiples of 4, keeping chroma rows and VU pairs
        // aligned; for example, left 10 and width 205 become 8 and 204, and since both shrink, the
        // region still fits.
        l = l / 4 * 4;
        t = t / 4 * 4;

        nw = nw / 4 * 4;
        nh = nh / 4 * 4;

        int yLen = nw * nh;
        int uvLen = nw * nh / 2;
        byte[] yuv = new byte[yLen + uvLen];
        int x = l, y = t, yend = t + nh;
        int yStartDst = 0;
        int uvStartSrc = w * h + x;
        // With y even, the destination for source row i is yLen + nw * (i/2 - y/2), so the first
        // chroma row lands right after the luma.
        int uvStartDst = yLen - y / 2 * nw;
        for (int i = y; i < yend; i++) {
            System.arraycopy(src, i * w + x, yuv, yStartDst, nw);
            yStartDst += nw;
            // Each even luma row also copies one chroma row of nw bytes; nh/2 such rows fill
            // exactly uvLen bytes, for example nw 204 and nh 100 give 50 rows of 204 = 10200.
            if (i % 2 == 0) {
                System.arraycopy(src, uvStartSrc + w * (i >> 1), yuv, uvStartDst + nw * (i >> 1), nw);
            }
        }

        if (result != null) {
            result.nv21 = yuv;
            result.width = nw;
            result.height = nh;
        }

    }


}

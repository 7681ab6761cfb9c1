/*
 * Applies rotation, optional horizontal mirroring and cropping to NV21 byte arrays held in a
 * CameraFrame. dealOriginalFrameIfN chains the three steps; each reads the frame's current nv21,
 * width and height and writes its output back into the same frame, so every step sees the previous
 * step's result. Rotation and cropping allocate new arrays, while mirroring swaps bytes in the
 * array it is given.
 */
package com.calverex.ksout;

import android.graphics.Rect;

import com.calverex.ksout.ui.camera.CameraFrame;

public class NV21Utils {

    /**
     * 处理原始帧
     *
     * @param frame     需要处理的原始帧
     * @param rotation 需要旋转的角度
     * @param mirror    是否镜面
     * @param rect      裁剪区域
     */
    public static void dealOriginalFrameIfN(CameraFrame frame,int rotation, int mirror, Rect rect){
        // Order matters: the crop rect is applied after rotation and mirroring, so it must be
        // given in the coordinates of the rotated, mirrored image.
        rotateYUV420(frame.nv21, frame.width, frame.height, rotation , frame);
        // Only the value 1 enables mirroring. When rotation is 0, the frame still holds the
        // caller's original array, which mirroring then changes in place.
        if (mirror == 1){
            mirrorNV21(frame.nv21, frame.width, frame.height, frame);
        }
        // If rect falls outside the rotated frame, frame.nv21 ends up null with zero width and
        // height.
        clipNV21(frame.nv21, frame.width, frame.height, rect, frame);
    }


    /**
     * 旋转nv21
     *
     * @param src      需要旋转的图片
     * @param w        原始宽
     * @param h        原始高
     * @param rotation 需要旋转的角度
     * @param result   保存结果处
     */
    public static void rotateYUV420(byte[] src, int w, int h, int rotation,
                               CameraFrame result) {
        byte[] out = src;
        int rw = w, rh = h;
        // Maps any integer to 0..359; for example, 450 becomes 90 and -270 becomes 90.
        rotation = ((rotation % 360) + 360) % 360;
        switch (rotation) {
            case 90:
                out = rotateYUV420Degree90(src, w, h);
                rw = h;
                rh = w;
                break;
            case 180:
                out = rotateYUV420Degree180(src, w, h);
                break;
            // Built as 90 then 180, with the second call given the swapped h, w of the rotated
            // image.
            case 270:
                out = rotateYUV420Degree90(src, w, h);
                out = rotateYUV420Degree180(out, h, w);
                rw = h;
                rh = w;
                break;
        }
        // Angles other than 90, 180 and 270 fall through with the source array and size unchanged.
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
        // Writes VU pairs from last to first, keeping each pair's V before its U; the loop's extra
        // i-- advances two bytes per pair.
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

        int yStartDst = 0;
        // Reading each source column from bottom row to top makes that column the next output row,
        // a clockwise turn; a 2x2 a b / c d becomes c a / d b.
        for (int j = 0; j < w; j++) //列
            for (int i = h - 1; i >= 0; i--)  //行
                yuv[yStartDst++] = nv21[j + i * w]; //顺时针旋转90度，源索引映射为【j + i*w】

        // The rightmost pair column, read top to bottom, fills the output chroma from the very end
        // backwards, so it becomes the bottom row, matching the luma turn.
        int yuvStartDst = w * h * 3 / 2 - 1;
        //vu从末尾倒序写入
        for (int j = w - 1; j > 0; j -= 2) //以uv为单位，而不单纯是按u或v为单位
            for (int i = 0; i < h / 2; i++) { //i 表示行
                int index = w * i + w * h;
                yuv[yuvStartDst--] = nv21[index + j];
                yuv[yuvStartDst--] = nv21[index + j - 1];
            }
        return yuv;
    }

    /**
     * 水平镜像NV21数据
     * @param src 原始数据
     * @param w 宽度
     * @param h 高度
     * @param result 成员赋值
     */
    public static void mirrorNV21(byte[] src, int w, int h, CameraFrame result) {
        // Each luma row is reversed in place, changing src itself.
        for (int i = 0; i < h; i++) {
            int left = w * i;
            int right = left + w -1;
            while (left < right) {
                byte tmp = src[left];
                src[left++] = src[right];
                src[right--] = tmp;
            }
        }
        int offset = w * h;

        // right starts at the last pair's V; after swapping V and then U, right -= 3 steps back to
        // the previous pair's V, so pairs swap whole and keep V before U.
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
        // Size is untouched because a mirror keeps width and height.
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
    public static void clipNV21(byte[] src, int w, int h, Rect rect, CameraFrame result) {
        clipNV21(src, w, h, rect.left, rect.top, rect.width(), rect.height(), result);
    }

    public static void clipNV21(byte[] src, int w, int h, int l, int t, int nw, int nh, CameraFrame result) {
        // Bounds are checked before rounding, and an overflowing region clears the result rather
        // than cropping partially.
        if (l > w || t > h || (l + nw) > w || (t + nh) > h) {
            if (result != null) {
                result.nv21 = null;
                result.width = 0;
                result.height = 0;
            }
            return;
        }

        // Rounding down to multiples of 4 keeps chroma rows and pair starts even; for example, a
        // 640x480 frame cropped at 10, 21 with size 205x102 becomes 8, 20 with 204x100.
        l = l / 4 * 4;
        t = t / 4 * 4;
        nw = nw / 4 * 4;
        nh = nh / 4 * 4;
        int yLen = nw * nh; //宽 x 高
        int uvLen = nw * nh / 2; // (宽 x 高) / 2
        byte[] yuv = new byte[yLen + uvLen];//y:高 x 宽
// u:宽 x 高 / 4 , v:宽 x 高 / 4
        int x = l, y = t, yend = t + nh;
        int yStartDst = 0;
        int uvStartSrc = w * h + x;
        // Because y is a multiple of 4, chroma from source row i lands at yLen + nw * (i/2 - y/2),
        // starting directly after the luma.
        int uvStartDst = yLen - y / 2 * nw;
        for (int i = y; i < yend; i++) {
            System.arraycopy(src, i * w + x, yuv, yStartDst, nw);
            yStartDst += nw;
            // Only even luma rows carry a chroma row; 100 rows give 50 copies of 204 bytes, the
            // full 10200-byte uvLen.
            if (i % 2 == 0)
                System.arraycopy(src, uvStartSrc + w * (i >> 1), yuv, uvStartDst + nw * (i >> 1), nw);
        }

        if (result != null) {
            result.nv21 = yuv;
            result.width = nw;
            result.height = nh;
        }

    }

}

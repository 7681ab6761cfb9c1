package com.calverex.ksout.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * 相片的水印属性：EXIF 的 Artist 属性写入固定标记，长度不超过保存相片时预留的 18 个字节
 */
public class FileAttrUtils {

    private static final String WATERMARK = "ksout watermark";

    public static ExifInterface loadExifInterface(String path) throws IOException {
        return new ExifInterface(path);
    }

    public static boolean isValidExifAttr(ExifInterface exif) {
        return WATERMARK.equals(exif.getAttribute(ExifInterface.TAG_ARTIST));
    }

    /**
     * 写入水印属性并保存到文件
     */
    public static void encodeArtistAttr(ExifInterface exif) throws IOException {
        exif.setAttribute(ExifInterface.TAG_ARTIST, WATERMARK);
        exif.saveAttributes();
    }
}

/*
 * Marks a JPEG by rewriting the file with a fixed EXIF segment holding the Artist marker, and
 * checks that marker through ExifInterface. encodeArtistAttr needs an ExifInterface created by
 * loadExifInterface, because it takes the file path from that subclass.
 */
package com.calverex.ksout.utils;

import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 相片的水印属性：EXIF 的 Artist 属性为固定标记。保存相片时只为它预留了 18 个字节，
 * 所以写入的是最小的 EXIF 段（只有 Artist 一项），并按 EXIF 的规定取代紧跟 SOI 的 JFIF 段，文件正好增加 18 个字节。
 */
public class FileAttrUtils {

    private static final String WATERMARK = "KS";
    /**
     * APP1 段：Exif 头，大端 TIFF 头，IFD0 只有一项 Artist（0x013B，ASCII，3 个字节 "KS\0" 放在项内），没有下一个 IFD。
     */
    private static final byte[] EXIF_SEGMENT = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x3B, 0, 2, 0, 0, 0, 3, 'K', 'S', 0, 0, 0, 0, 0, 0};

    /**
     * 相片文件的 EXIF，并记住文件路径，以便写入水印
     */
    private static class FileExif extends ExifInterface {
        final String path;

        FileExif(String path) throws IOException {
            super(path);
            this.path = path;
        }
    }

    public static ExifInterface loadExifInterface(String path) throws IOException {
        return new FileExif(path);
    }

    public static boolean isValidExifAttr(ExifInterface exif) {
        // Exact match only; an absent Artist attribute gives false.
        return WATERMARK.equals(exif.getAttribute(ExifInterface.TAG_ARTIST));
    }

    /**
     * 写入水印属性并保存到文件
     */
    public static void encodeArtistAttr(ExifInterface exif) throws IOException {
        // Any other ExifInterface causes a ClassCastException here.
        String path = ((FileExif) exif).path;
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        // rest is the offset where copying of the original resumes; 2 keeps everything after the
        // first two bytes.
        int rest = 2;
        if (jpeg.length > 6 && (jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            // If an APP0 segment follows, its big-endian length counts its own two length bytes,
            // so 4 plus that length skips the marker and the whole segment; e.g. length 16 gives
            // rest 20.
            rest = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        }
        // The file is overwritten in place from the copy read into memory above.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(jpeg, 0, 2);
            out.write(EXIF_SEGMENT);
            out.write(jpeg, rest, jpeg.length - rest);
        }
    }
}

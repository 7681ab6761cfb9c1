package com.calverex.ksout.utils;

/**
 * Converts between byte arrays and lowercase hexadecimal text, two characters per byte.
 */
public class ByteUtils {

    /**
     * 十六进制字符串转字节数组，每两个字符一个字节
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd-length string drops its last character; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节数组转十六进制字符串，数组为 null 时返回 null
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF undoes sign extension: (byte) 0xA5 shifts to -6, masked to 10,
            // giving "a5".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}

package com.calverex.ksout.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for the mask threshold, drawing a bitmap on a solid colour, reading assets into
 * memory, degree conversion and resolving an image Uri to a file path.
 */
public class ConUtils {

    /**
     * 人体抠像数据中不小于 0.5 的值属于人体
     */
    public static boolean validPoint(float maskValue) {
        return maskValue >= 0.5f;
    }

    /**
     * 把图片画在纯色背景上
     */
    public static Bitmap getImage(int color, int width, int height, Bitmap src) {
        // The result has the requested size; src is drawn unscaled at the top-left, so larger
        // parts are cut off and uncovered or transparent areas show the colour.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        canvas.drawBitmap(src, 0, 0, null);
        return result;
    }

    /**
     * 读取 assets 中的文件，读取失败时返回 null
     */
    public static byte[] readAssetsData(Context context, String assetName) {
        // Reads in 8 KB chunks until end of stream; try-with-resources closes the stream, and a
        // missing asset or read error yields null.
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 角度转弧度
     */
    public static double toRadian(int degree) {
        return Math.toRadians(degree);
    }

    /**
     * 相册返回的 Uri 转为文件路径
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // file: Uris already carry the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // A null cursor or no row falls back to the Uri's own path; getColumnIndexOrThrow
            // throws if the provider lacks the DATA column.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return uri.getPath();
    }
}

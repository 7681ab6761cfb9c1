/*
 * Process-wide singleton that keeps the application context and returns directories inside the
 * app's private external files area; init must be called first, because getExternalFilesDir uses
 * the stored context without a null check.
 */
package com.calverex.ksout;

import android.content.Context;

import java.io.File;

/**
 * 应用本地文件目录
 */
public class LocalFileManager {

    private static LocalFileManager instance;

    private Context context;

    public static synchronized LocalFileManager getInstance() {
        if (instance == null) {
            instance = new LocalFileManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 应用私有外部存储下的子目录，系统会在不存在时创建
     */
    public File getExternalFilesDir(String sub) {
        return context.getExternalFilesDir(sub);
    }
}

/*
 * Reports the system's available memory in bytes, read from ActivityManager.
 */
package com.calverex.ksout.utils;

import android.app.ActivityManager;
import android.content.Context;

public class SystemMemoryUtils {

    /**
     * 系统可用内存，单位字节
     */
    public static long getAvailMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place, and availMem is read from it afterwards.
        manager.getMemoryInfo(info);
        return info.availMem;
    }
}

/*
 * Checks and requests the camera and storage permissions. Requests are asynchronous, and their
 * outcome arrives in the activity's onRequestPermissionsResult with the request code that was
 * passed in.
 */
package com.evrozo.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 相机与存储权限的检查和申请，申请结果回到Activity的onRequestPermissionsResult。
 */
public class PermissionUtils {

    public static boolean isStorageGranted(Activity activity) {
        return isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isCameraGranted(Activity activity) {
        return isGranted(activity, Manifest.permission.CAMERA);
    }

    /**
     * 未授予时向用户申请该权限
     */
    public static void checkPermission(Activity activity, String permission, int requestCode) {
        if (!isGranted(activity, permission)) {
            // Only the single permission is requested. When it is already granted nothing is
            // requested and no result callback follows.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Every check here comes down to ContextCompat.checkSelfPermission compared with
     * PERMISSION_GRANTED.
     */
    private static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

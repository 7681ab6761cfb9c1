/*
 * Base activity that, in onLazyLoad, collects the permissions a subclass declares and requests
 * only those not yet granted. It calls onAllPermissionsChecked when nothing is missing, or when
 * every requested permission comes back granted; any refusal shows a toast and finishes the
 * activity instead.
 */
package com.calverex.ksout.ui;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检查基类：第一次onResume()时收集{@link #initPermissions(List)}中的权限，申请未授予的权限，
 * 全部授予后调用{@link #onAllPermissionsChecked()}；有权限被拒绝时提示并关闭页面。
 */
public abstract class AbsBasePermissionActivity extends AbsBaseActivity {

    /**
     * Request code that ties the system's result back to this class; results with other codes go
     * to super and are otherwise ignored.
     */
    private static final int REQUEST_PERMISSIONS = 0x100;

    /**
     * 添加页面需要的权限，子类先调用super再添加。
     * @param permissions 权限列表
     */
    public void initPermissions(List<String> permissions) {
    }

    /**
     * 调用时机：所有权限均已授予。
     */
    public abstract void onAllPermissionsChecked();

    @Override
    public void onLazyLoad() {
        List<String> permissions = new ArrayList<>();
        initPermissions(permissions);
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // An empty list, including a subclass that declares nothing, skips the system dialog and
        // continues straight away.
        if (denied.isEmpty()) {
            onAllPermissionsChecked();
        } else {
            ActivityCompat.requestPermissions(this, denied.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Only the missing permissions were requested, so a single refusal among them is enough to
        // close the page.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showToast("未授予所需权限");
                finish();
                return;
            }
        }
        onAllPermissionsChecked();
    }
}

/*
 * Hosts a photo collection flow. On first creation it launches the collector screen with album and
 * recording support, shows the returned image in a result dialog, and lets the user retry, close
 * or accept. Accepting returns RESULT_OK with the collector's own result intent; cancelling the
 * collector returns RESULT_CANCELED. Write access to external storage is added to the requested
 * permissions, and the back key is ignored.
 */
package cn.seldevia.zk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.calverex.ksout.ui.AbsBasePermissionActivity;
import com.calverex.ksout.ui.CollectPhotoActivity;
import com.calverex.ksout.ui.CollectResultDialog;
import com.calverex.ksout.ui.OnEventCallback;

import java.util.List;

public class YJFaceActivity extends AbsBasePermissionActivity {
    @Override
    public void initPermissions(List<String> permissions) {
        super.initPermissions(permissions);
        // Appended after the base call, so the base permissions stay in the list.
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public int getLayoutId() {
        setTitle("照片采集");
        return R.layout.activity_main;
    }

    @Override
    public void onAllPermissionsChecked() {
    }

    @Override
    public void findView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Collection starts without user action when the activity is first created; a recreated
        // one still waits for the collector it started.
        if (savedInstanceState == null) {
            start();
        }
    }

    protected void start() {
        // Request code 819 ties the collector's result to onActivityResult below; each retry from
        // the dialog launches the collector again with the same code.
        startActivityForResult(new Intent(this, CollectPhotoActivity.class)
                // 是否支持相册
                .putExtra("supportAlbum", true)
                .putExtra("supportRecord", true)
                , 819);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 819) {
            String srcPath = data == null ? "" : data.getStringExtra("srcPath");
            String resultPath = data == null ? "" : data.getStringExtra("resultPath");
            // Falls back to the source path when no result path is returned. With a null intent
            // both paths are empty, so decodeFile returns null and the dialog shows no image.
            resultPath = TextUtils.isEmpty(resultPath) ? srcPath : resultPath;

            Bitmap bp = BitmapFactory.decodeFile(resultPath);

            // The collector's intent is kept so that accepting the photo passes its extras,
            // including resultPath, back to this activity's caller.
            showResultDialog(bp,data);

        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 819) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showResultDialog(Bitmap bp, Intent data) {
        // 结果弹窗
        CollectResultDialog dialog = new CollectResultDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeFragment("_mCamera");
                // Backing out of the dialog closes the page, as action -1 does.
                finish();
            }
        });
        dialog.showMyself()
                // 弹窗标题
                .title("采集结果")
                // 左按钮
                .customLeftButton("重新采集")
                // 右按钮
                .customRightButton("使用照片")
                // 结果图片及结果标识，以供展示
                .updateData(true, bp, "合格")
                // 事件回调
                .setCallback(new OnEventCallback() {
                    @Override
                    public void callback(int action, View v, Bundle data2) {
                        // Action -1 closes the page and 0 restarts collection; any other action
                        // accepts the photo.
                        if (action == -1) {
                            // 关闭页面
                            finish();
                        } else if (action == 0) {
                            // 重新采集
                            start();
                        } else {
                            // 点击了"使用照片"
                            setResult(RESULT_OK,data);
                            finish();
                        }
                    }
                });
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
    }
}

/*
 * Dialog that shows one collected photo with a title, a coloured tip and three buttons. Each
 * button dismisses the dialog and reports an event through OnEventCallback: -1 for close, 0 for
 * the left button and 1 for the right. Callers chain setCallback and showMyself, then title,
 * updateData, the button-text setters or justShowFile. Those later calls check the shown state
 * before touching the views found in findView.
 */
package com.calverex.ksout.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calverex.ksout.R;

import java.io.File;

/**
 * 采集结果的对话框
 */
public class CollectResultDialog extends BaseDialog {
    /**
     * Assigned in findView and null until then, which is why the setters check the shown state
     * first.
     */
    ImageView ivCResult;
    TextView tvTitle, tvTips;

    public CollectResultDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_collect_result;
    }

    @Override
    public void findView(View view) {
        view.setBackgroundResource(R.drawable.base_round_background_gray);
        ivCResult = view.findViewById(R.id.iv_c_result);
        tvTitle = view.findViewById(R.id.tv_m_title);
        tvTips = view.findViewById(R.id.tv_tips);

        // 关闭按钮
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before reporting, so the callback runs with the dialog already closed.
                dismiss();
                eCallback(-1, view, null);
            }
        });
        // 重新采集
        view.findViewById(R.id.btn_collect_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Left button: "collect again" by default, or delete after justShowFile.
                eCallback(0, view, null);
            }
        });
        // 使用采集
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                eCallback(1, view, null);
            }
        });
    }

    @Override
    public Drawable getWindowBackgroundDrawable() {
        return new ColorDrawable(Color.BLACK);
    }

    @Override
    public void bindData() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public Point getWindowSize() {
        int w = getContext().getResources().getDisplayMetrics().widthPixels * 4 / 5;
        // Width is fixed at 640 pixels, and height wraps the content.
        return new Point(640, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Marked deprecated to steer callers to showMyself, which returns this for chaining.
     */
    @Deprecated
    @Override
    public void show() {
        super.show();
    }

    /**
     * 显示自己
     */
    public CollectResultDialog showMyself() {
        show();
        return this;
    }

    /**
     * 设置回调
     */
    public CollectResultDialog setCallback(OnEventCallback callback) {
        setOnEventCallback(callback);
        return this;
    }

    /**
     * 设置标题
     */
    public CollectResultDialog title(CharSequence title) {
        checkShowState();
        tvTitle.setText(title);
        return this;
    }

    /**
     * 更新dialog数据
     */
    public CollectResultDialog updateData(boolean suc, Bitmap bitmap, String tips) {
        checkShowState();
        ivCResult.setImageBitmap(bitmap);
        // Blue tip text marks success, red marks failure.
        int color = suc ? Color.BLUE : Color.RED;
        tvTips.setTextColor(color);
        tvTips.setText(tips);
        return this;
    }

    /**
     * 自定义左边按钮
     */
    public CollectResultDialog customLeftButton(CharSequence text) {
        checkShowState();
        Button btn = findViewById(R.id.btn_collect_again);
        btn.setText(text);
        return this;
    }

    /**
     * 自定义右边按钮
     */
    public CollectResultDialog customRightButton(CharSequence text) {
        checkShowState();
        Button btn = findViewById(R.id.btn_ok);
        btn.setText(text);
        return this;
    }

    /**
     * 显示一个File文件，仅支持图片文件
     */
    public void justShowFile(final File file) {
        // Reuses the two buttons as delete and select, and hides the tips line.
        checkShowState();
        Button btn = findViewById(R.id.btn_collect_again);
        btn.setText("删除");
        btn = findViewById(R.id.btn_ok);
        btn.setText("选择");
        tvTips.setVisibility(View.GONE);
        // The full-size decode is posted to the root view so it runs after the current UI work;
        // with no root view the image is left unset.
        if (getRootView() != null) {
            getRootView().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                    ivCResult.setImageBitmap(bm);
                }
            });
        }
    }
}

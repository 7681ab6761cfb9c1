/*
 * Builds dialogs whose window holds a FrameLayout root. onCreate inflates the subclass layout into
 * that root, takes its first child as the content view, then calls findView and bindData. Loading
 * and empty views are created on demand and stacked on the same root, so showView switches between
 * them by visibility. initialize runs only on the first show(), before super.show(). onStart
 * applies the background, gravity, animation and size to the window each time the dialog starts.
 * An optional OnEventCallback carries events out of the dialog.
 */
package com.calverex.ksout.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calverex.ksout.R;

/**
 * 自定义Dialog，子类需提供Layout文件作为ContentView。
 * LoadingView和EmptyView均由自定义方法创建，添加在与ContentView相同的FrameLayout父View上，以实现切换显示。
 */

public abstract class BaseDialog extends Dialog {

    /**
     * Set by the first show(). Until then checkShowState throws.
     */
    private boolean initialized = false;
    private FrameLayout rootView;//BaseDialog布局父View，在onCreate()中创建。
    private View contentView;//子类布局的根View。
    private View loadingView;//为null时无法显示。
    private View emptyView;//为null时无法显示。

    public BaseDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    /**
     * Being private, this constructor lets subclasses reach only the CustomDialog theme, through
     * the one-argument constructor.
     */
    private BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract void initialize();

    /**
     * 获取布局Id
     * @return 用于显示的布局Id，禁止为0。
     */
    protected abstract int getLayoutId();

    /**
     * 查找View并完成配置
     * @param contentView 来自于子类Layout文件。
     */
    public abstract void findView(View contentView);

    public abstract void bindData();

    /**
     * Returning null, the default, makes showLoadingView do nothing.
     */
    protected View createLoadingView(Context context) { return null; }

    protected View createEmptyView(Context context) { return null; }


    public Drawable getWindowBackgroundDrawable() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    protected int getWindowGravity() { return Gravity.CENTER; }

    /**
     * Returning -1 leaves the window's animation as it is.
     */
    protected int getWindowAnimation() {
        return android.R.style.Animation_Dialog;
    }

    /**
     * @return 窗口（含边框）的大小，如为null则使用屏幕尺寸的五分之二。
     */
    public abstract Point getWindowSize();

    @Override
    protected void onStart() {
        super.onStart();
        // The window is set up here, so the setup is applied again every time the dialog starts.
        initWindowSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //创建基础布局
        rootView = new FrameLayout(getContext());
        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //创建ContentView至rootView中
        LayoutInflater.from(getContext()).inflate(getLayoutId(), rootView, true);
        // The layout was attached to the new, empty rootView, so it is child 0.
        contentView = rootView.getChildAt(0);
        //配置ContentView并绑定数据
        findView(contentView);
        // bindData runs after findView, so the views are already found when data is bound.
        bindData();
    }

    @Override
    public void show() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
        super.show();
    }

    private void initWindowSize() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(getWindowBackgroundDrawable());

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = getWindowGravity();

        Point point = getWindowSize();

        if (getWindowAnimation() != -1) {
            wlp.windowAnimations = getWindowAnimation();
        }

        // Example when no size is given: a 1080x1920 screen gives 2*1080/5 = 432 by 2*1920/5 = 768
        // pixels.
        if (point != null) {
            //自定义尺寸
            wlp.width = point.x;
            wlp.height = point.y;
        } else {
            //默认尺寸：屏幕的五分之二
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            wlp.width = 2 * displayMetrics.widthPixels / 5;
            wlp.height = 2 * displayMetrics.heightPixels / 5;
        }

        window.setAttributes(wlp);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public View getContentView() {
        return contentView;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public final void showLoadingView(boolean show) {
        // Before onCreate has run, rootView is null and the call is ignored.
        if (rootView == null) {
            return;
        }
        // Created once and then reused. If the factory returns null, it is tried again on the next
        // call.
        if (loadingView == null) {
            loadingView = createLoadingView(rootView.getContext());
        }
        // Added only when it has no parent, so repeated calls never add it twice. Added after the
        // content view, it draws on top.
        if (loadingView != null && loadingView.getParent() == null) {
            rootView.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showView(loadingView, show);
    }

    public final void showEmptyView(boolean show) {
        if (rootView == null) {
            return;
        }
        if (emptyView == null) {
            emptyView = createEmptyView(rootView.getContext());
        }
        if (emptyView != null && emptyView.getParent() == null) {
            rootView.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showView(emptyView, show);
    }

    public final void showContentView(boolean show) {
        showView(contentView, show);
    }

    public final void showView(View view, boolean show) {
        if (view == null) {
            return;
        }
        // Hidden views use GONE, so they take no space in the FrameLayout. A null view is ignored.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private OnEventCallback onEventCallback = null;
    public void setOnEventCallback(OnEventCallback eventCallback) {
        this.onEventCallback = eventCallback;
    }

    public final void eCallback(int eventCode, View view, Bundle bundle) {
        if (onEventCallback != null) {
            onEventCallback.callback(eventCode, view, bundle);
        }
    }

    public final void checkShowState() {
        if (!isInitialized()) {
            // Throws until show() has run at least once.
            throw new IllegalStateException("Please call show() or showMyself() first.");
        }
    }
}

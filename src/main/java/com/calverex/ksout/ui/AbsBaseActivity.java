/*
 * Provides a lifecycle template for activities. onCreate applies the window flags and installs
 * either a layout resource or a custom root view, then calls findView and createPresenter in that
 * order. onResume separates the first resume (onLazyLoad) from later ones (onReLazyLoad), and
 * onDestroy calls releasePresenter. Back presses go first to a stack of fragment tags that
 * subclasses fill with pushIntoFragmentStack, and each AbsBaseFragment popped from it can use up
 * the press through its own child stack before it is removed. A main-thread Handler, created on
 * first use, forwards messages to handleMyMessage, and small helpers cover the soft keyboard,
 * orientation and toasts.
 */
package com.calverex.ksout.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calverex.ksout.utils.ToastUtils;

import java.util.Stack;

public abstract class AbsBaseActivity extends AppCompatActivity {

    /**
     * Cleared on the first onResume and never set again, so onLazyLoad runs at most once per
     * activity instance.
     */
    private boolean firstLoad = true;
    /**
     * Fragment tags in the order they were pushed. Only pushIntoFragmentStack adds to it and only
     * backFragment pops from it, while removeFragment leaves it alone, so it can still hold tags
     * whose fragments are already gone.
     */
    private Stack<String> fragmentStack = new Stack<>();

    /**
     * Returning false makes onCreate set FLAG_SECURE on the window.
     */
    protected boolean canScreenShot() { return true; }

    /**
     * Returning true makes onCreate add FLAG_KEEP_SCREEN_ON to the window.
     */
    protected boolean keepScreenOn() { return false; }

    /**
     * 获取布局的Id。如果无法获取Id则返回0，并重写createCustomContentView()方法。
     * @return 布局的Id，不能配置的返回0即可。
     */
    @LayoutRes
    public abstract int getLayoutId();

    /**
     * 调用时机：onCreate()，布局设置完成之后。
     */
    public void createPresenter() {  }

    /**
     * 调用时机：onDestroy()。
     */
    public void releasePresenter() {  }

    /**
     * getLayoutId()返回0时，可重写该方法自定义布局。
     * @return 自定义布局或null
     */
    @Nullable
    public View createCustomContentView() { return null; }

    /**
     * 在布局设置完成之后调用，查找视图等操作
     */
    public abstract void findView();

    /**
     * 调用时机：第一次onResume()。
     */
    public abstract void onLazyLoad();

    /**
     * 处理通过getHandler()发送的消息，在主线程中调用。
     */
    public void handleMyMessage(Message msg) {

    }

    /**
     * 调用时机：onResume()，第二次以上执行时调用。
     */
    public void onReLazyLoad() {

    }

    /**
     * 将Fragment的tag压入回退栈
     * @param tag Fragment的tag
     */
    public final void pushIntoFragmentStack(String tag) {
        fragmentStack.push(tag);
    }

    /**
     * 根据tag移除Fragment，不会修改回退栈。
     * @param tag Fragment的tag
     * @return 找到并移除则返回true。
     */
    public final boolean removeFragment(String tag) {
        // Looks the tag up only in the support fragment manager. commit() schedules the removal
        // rather than running it at once.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            return true;
        }
        return false;
    }

    /**
     * 是否有Fragment，有则由Fragment消耗返回事件。
     * @return 如果没有Fragment或已经消耗完，则返回false。
     */
    public final boolean backFragment() {
        // Pops tags until one still resolves to a fragment, and drops stale tags without notice.
        // Example: with stack [A, B] where B was already removed, B is popped and skipped, then A
        // is handled.
        while (!fragmentStack.isEmpty()) {
            String tag = fragmentStack.pop();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                continue;
            } else if (fragment instanceof  AbsBaseFragment){
                AbsBaseFragment absBaseFragment = (AbsBaseFragment) fragment;
                // An AbsBaseFragment first tries to go back within its own child stack. Only when
                // that stack is used up is it given onBackPressed, then removed, then given
                // onRemoved, in that order.
                if (!absBaseFragment.backChildFragment()) {
                    absBaseFragment.onBackPressed();
                    removeFragment(tag);
                    absBaseFragment.onRemoved();
                } else {
                    // The child stack used up the press, so this tag goes back on top for the next
                    // press.
                    fragmentStack.push(tag);
                }
            } else {
                // Plain fragments have no back handling and are simply removed.
                removeFragment(tag);
            }
            // A fragment found by any branch uses up the press.
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when no tagged fragment was left to handle the
        // press.
        if (!backFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!canScreenShot()) {
            //防止截屏，防止系统最近任务预览。
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (keepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        int layoutId = getLayoutId();
        // Zero means there is no layout resource. The custom view is used instead, and if that is
        // null a full-size TextView asking for one of the two overrides is shown.
        if (layoutId != 0) {
            setContentView(layoutId);
        } else {
            View rootView = createCustomContentView();
            if (rootView == null) {
                TextView textView = new TextView(this);
                rootView = textView;
                textView.setGravity(Gravity.CENTER);
                textView.setText("请重写\"getLayoutId()\"或\"createCustomContentView()\"方法。");
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Gives a custom view that has no layout params a match_parent size before it is
            // installed.
            if (rootView.getLayoutParams() == null) {
                rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            setContentView(rootView);
        }
        // findView runs before createPresenter, so views are looked up before the presenter is
        // created.
        findView();
        createPresenter();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume gets onLazyLoad. Every later one, such as a return from another
        // activity, gets onReLazyLoad.
        if (firstLoad) {
            firstLoad = false;
            onLazyLoad();
        } else {
            onReLazyLoad();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePresenter runs after super.onDestroy has returned.
        releasePresenter();
    }

    /**
     * Created on the first getHandler call and bound to the main looper, so handleMyMessage runs
     * on the main thread whichever thread sends the message.
     */
    private Handler handler = null;
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    handleMyMessage(msg);
                }
            };
        }
        return handler;
    }

    /**
     * 显示键盘
     * @param view 接收输入的控件，如EditText。
     */
    public final void showInputMethod(View view) {
        // Does nothing if the input method service is unavailable.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * 隐藏键盘
     * @param view 为null时使用DecorView。
     */
    public final void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // With no view given, the decor view supplies the window token.
            if (view == null) {
                view = getWindow().getDecorView();
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public final void hideInputMethod() { hideInputMethod(null); }

    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public final void showToast(CharSequence text) {
        // Null or empty text shows no toast.
        if (!TextUtils.isEmpty(text)) {
            ToastUtils.showImmediateToast(this, text);
        }
    }

}

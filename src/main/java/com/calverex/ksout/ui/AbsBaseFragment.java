/*
 * Gives fragments the same template as the activity base. The root view is built from a layout
 * resource, a custom view or a placeholder TextView, and it is kept until onDestroyView.
 * createPresenter and findView run once per created view, and onResume calls onLazyLoad on the
 * first resume after each view creation and onReLazyLoad after that. A stack of child fragment
 * tags mirrors the activity's back stack, so backChildFragment recurses into nested
 * AbsBaseFragments before the parent removes this fragment. The paused flag follows onResume and
 * onPause, and an optional OnEventCallback lets subclasses report events outward through
 * eCallback.
 */
package com.calverex.ksout.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calverex.ksout.utils.ViewUtils;

import java.util.Stack;

public abstract class AbsBaseFragment extends Fragment {

    /**
     * Reset to true in onDestroyView, so a recreated view gets onLazyLoad again.
     */
    private boolean isFirstLoad = true;
    /**
     * Guards onViewCreated so that createPresenter and findView run once per view. It is cleared
     * in onDestroyView.
     */
    private boolean isViewInit;
    /**
     * Starts true, turns false in onResume and true again in onPause.
     */
    private boolean paused = true;
    private View rootView;//缓存布局，onDestroyView()时清空。
    private OnEventCallback onEventCallback = null;
    /**
     * Child tags pushed by pushIntoChildFragmentStack and used up by backChildFragment.
     * removeChildFragment does not change it.
     */
    private Stack<String> childFragmentStack = new Stack<>();

    /**
     * 将子Fragment的tag压入回退栈
     * @param tag 子Fragment的tag
     */
    public final void pushIntoChildFragmentStack(String tag) {
        childFragmentStack.push(tag);
    }

    /**
     * 从回退栈中回退子Fragment，子Fragment会先回退自身的子Fragment。
     * @return 栈中没有Fragment时返回false。
     */
    public final boolean backChildFragment() {
        // Works like the activity's backFragment, but on the child fragment manager. Each nested
        // AbsBaseFragment is asked first, so the press reaches the deepest fragment. Example: this
        // fragment holds child C, and C holds grandchild G. The first press removes G, and C's tag
        // is pushed back. The second press finds C's stack empty, so C is removed.
        while (!childFragmentStack.isEmpty()) {
            String tag = childFragmentStack.pop();
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                continue;
            }
            if (fragment instanceof AbsBaseFragment){
                AbsBaseFragment absBaseFragment = (AbsBaseFragment) fragment;
                if (!absBaseFragment.backChildFragment()) {
                    absBaseFragment.onBackPressed();
                    removeChildFragment(tag);
                    absBaseFragment.onRemoved();
                } else {
                    // A descendant used up the press, so this tag stays on top.
                    childFragmentStack.push(tag);
                }
            } else {
                removeChildFragment(tag);
            }
            return true;
        }
        // The caller then falls back to its own back handling.
        return false;//没有Fragment则返回false
    }

    /**
     * 根据tag移除子Fragment，不会修改回退栈。
     * @param tag 子Fragment的tag
     * @return 找到并移除则返回true。
     */
    public final boolean removeChildFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
            return true;
        }
        return false;
    }

    /**
     * Hook called just before the back stack removes this fragment. The default does nothing.
     */
    public void onBackPressed() {

    }

    /**
     * Hook called right after the removal transaction has been committed.
     */
    public void onRemoved() {

    }

    /**
     * 获取布局的Id。未能获取Id则返回0，并重写getCustomContentView(Context)方法。
     * @return 布局的Id，不能配置的返回0即可。
     */
    @LayoutRes
    public abstract int getLayoutId();

    public void createPresenter() { }

    /**
     * getLayoutId()返回0时，可重写该方法自定义布局。
     * @param context 用于创建View的Context
     * @return 自定义布局或null
     */
    @Nullable
    public View getCustomContentView(Context context) {
        return null;
    }


    /**
     * 第一次onResume()时调用，onDestroyView()后会重置。
     */
    public abstract void onLazyLoad();

    /**
     * 非第一次onResume()时调用。
     */
    public void onReLazyLoad() { }

    /**
     * 查找视图并配置
     * @param rootView 当前Fragment的布局文件或当前Fragment显示的View。
     */
    public abstract void findView(View rootView);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //布局已缓存时直接复用
        if (rootView == null) {
            Context context = inflater.getContext();
            int layoutId = getLayoutId();
            if (layoutId != 0) {
                // attachToRoot is false: the container supplies the layout params, and the
                // fragment manager attaches the view itself.
                rootView = inflater.inflate(layoutId, container, false);
            } else {
                rootView = getCustomContentView(context);
                if (rootView == null) {
                    TextView textView = new TextView(context);
                    rootView = textView;
                    textView.setGravity(Gravity.CENTER);
                    textView.setText("请重写\"getLayoutId()\"或\"getCustomContentView(Context)\"方法。");
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (rootView.getLayoutParams() == null) {
                    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
        // Applied on every call, including when an already built rootView is returned.
        ViewUtils.disableCrossClick(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // createPresenter runs before findView here, and this happens only once until
        // onDestroyView clears the flag.
        if (!isViewInit) {
            isViewInit = true;
            createPresenter();
            findView(view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the lazy-load hooks run, so isPaused() already returns false inside them.
        paused = false;
        if (isFirstLoad) {
            isFirstLoad = false;
            onLazyLoad();
        } else {
            onReLazyLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //重置第一次加载
        isFirstLoad = true;
        // Clearing these makes the next onCreateView and onViewCreated build and set up a fresh
        // view.
        isViewInit = false;
        rootView = null;
    }

    public void releasePresenter() { }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public View getRootView() {
        return rootView;
    }

    @Nullable
    public <T extends View> T findViewById(int viewId) {
        // Returns null before onCreateView and after onDestroyView, while no root view is held.
        if (getRootView() == null) {
            return null;
        }
        return getRootView().findViewById(viewId);
    }

    @Nullable
    public <T extends View> T findViewById(View rootView, int viewId) {
        // rootView must be non-null. Unlike the one-argument form, this one has no null check.
        return rootView.findViewById(viewId);
    }

    public boolean isPaused() {
        return paused;
    }

    public final void hideInputMethod() {
        // Skips the call when the fragment has no context, or when there is no root view to give a
        // window token.
        if (getContext() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && rootView != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }


    public void setOnEventCallback(OnEventCallback onEventCallback) {
        this.onEventCallback = onEventCallback;
    }

    public final void eCallback(int eventCode, Bundle args) {
        if (this.onEventCallback != null) {
            // Nothing happens when no callback is set. The view argument is always passed as null
            // here.
            onEventCallback.callback(eventCode, null, args);
        }
    }
}

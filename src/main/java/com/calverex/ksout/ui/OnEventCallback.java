package com.calverex.ksout.ui;

import android.os.Bundle;
import android.view.View;

/**
 * Reports a UI event as an int code with its source view and optional data.
 */
public interface OnEventCallback {
    /**
     * 处理回调事件
     *
     * @param event 事件类型
     * @param view 触发回调视图
     * @param extra 回调附加的数据
     */
    void callback(int event, View view, Bundle extra);
}

/*
 * Shows a short toast and cancels the previous one held in a static field, so new messages replace
 * old ones instead of queueing.
 */
package com.calverex.ksout.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;

    /**
     * 取消正在显示的提示，立即显示新的提示
     */
    public static void showImmediateToast(Context context, CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        // The application context keeps the stored toast from holding on to an activity.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}

/*
 * Makes a view clickable so that it consumes touches instead of passing them through.
 */
package com.calverex.ksout.utils;

import android.view.View;

public class ViewUtils {

    /**
     * 视图自己消费点击，点击不会穿透到下面的视图
     */
    public static void disableCrossClick(View view) {
        view.setClickable(true);
    }
}

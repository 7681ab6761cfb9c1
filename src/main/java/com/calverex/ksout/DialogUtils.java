/*
 * Builds and shows a loading dialog from the dialog_loading layout on a transparent window
 * background, so only the layout itself is visible. The one-argument form allows dismissal with
 * back but not with a touch outside.
 */
package com.calverex.ksout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

public class DialogUtils {

    public static void showLoadingDialog(Context context) {
        showLoadingDialog(context, true, false);
    }

    public static void showLoadingDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside) {
        Dialog dialog = createLoadingDialog(context, cancelable, canceledOnTouchOutside);
        // The dialog is not returned, so to dismiss it later, call createLoadingDialog and keep
        // the reference.
        dialog.show();
    }

    public static Dialog createLoadingDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

}

/*
 * Waiting dialog, built from the dialog_tip layout, that shows a spinner and one line of text.
 */
package com.evrozo.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.evrozo.android.cameraview.R;

/**
 * 等待框：转圈和一行提示文字。
 */
public class TipDialog extends Dialog {

    private final TextView tipText;

    public TipDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tip);
        // Touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);
        tipText = findViewById(R.id.tip_text);
    }

    public void setTipText(String text) {
        tipText.setText(text);
    }
}

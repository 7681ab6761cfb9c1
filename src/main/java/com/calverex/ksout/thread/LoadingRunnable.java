/*
 * Runnable base that runs background work on whatever thread calls run and posts the result to the
 * main looper, showing and hiding an optional loading dialog around the work. run sends a show
 * message, calls background with the stored arguments, then sends either the returned Message or
 * MK_DEFAULT_MESSAGE. The main-thread handler hides the dialog for MK_DEFAULT_MESSAGE and then
 * calls resultOnUI, or canceledOnUI if the dialog was cancelled. setArguments and reset belong
 * before run, and the canceled flag stays set until reset.
 */
package com.calverex.ksout.thread;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.SoftReference;

public abstract class LoadingRunnable implements Runnable {

    public static final int MK_SHOW_LOADING_DIALOG = 0x10;
    public static final int MK_DEFAULT_MESSAGE = 0x20;

    private boolean loadingEnable;
    private Bundle arguments = null;
    private SoftReference<Dialog> dialogSoftReference = null;
    /**
     * Set only by the dialog's cancel listener; it does not stop background, it only changes which
     * callback the handler runs.
     */
    private boolean canceled;

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The show message returns early with no callback; MK_DEFAULT_MESSAGE falls through to
            // the callbacks, while any other what value reaches them with the dialog still
            // showing.
            switch (msg.what) {

                case MK_SHOW_LOADING_DIALOG:
                    showLoadingDialog();
                    return;
                case MK_DEFAULT_MESSAGE:
                    hideLoadingDialog();
            }

            if (!isCanceled())
                resultOnUI(msg, getArguments());
            else
                canceledOnUI(getArguments());
        }
    };

    public LoadingRunnable(Dialog d) {
        this(d, true);
    }

    public LoadingRunnable(Dialog d, boolean enableDialog) {

        this.loadingEnable = enableDialog;
        if (d != null) {
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoadingRunnable.this.canceled = true;
                }
            });

            dialogSoftReference = new SoftReference<>(d);
        }
    }

    public Bundle getArguments() {
        return arguments;
    }


    /**
     * 组件重置以支持重用
     * 在{@code run}方法前执行
     */
    public LoadingRunnable reset() {
        this.canceled = false;
        return this;
    }

    /**
     * 入参需要在{@code run}方法前执行
     */
    public LoadingRunnable setArguments(Bundle bundle) {
        this.arguments = bundle;
        return this;
    }

    @Override
    public void run() {

        handler.sendEmptyMessage(MK_SHOW_LOADING_DIALOG);
        Message msg = background(arguments);
        // A null result still produces MK_DEFAULT_MESSAGE, so the dialog closes and resultOnUI
        // runs with a message that carries no data.
        if (msg == null) {
            handler.sendEmptyMessage(MK_DEFAULT_MESSAGE);
        } else {
            handler.sendMessage(msg);
        }
    }

    public abstract Message background(Bundle arguments);

    public abstract void resultOnUI(Message msg, Bundle arguments);

    public void canceledOnUI(Bundle arguments) {

    }

    public final boolean isCanceled() {
        return canceled;
    }

    private void showLoadingDialog() {

        Dialog dialog = dialogSoftReference == null ? null : dialogSoftReference.get();
        // loadingEnable only controls showing; hiding still runs when it is false.
        if (loadingEnable && dialog != null)
            if (!dialog.isShowing()) {
                dialog.show();
            }
    }

    private void hideLoadingDialog() {

        Dialog dialog = dialogSoftReference == null ? null : dialogSoftReference.get();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public Message obtainDefaultMessage(Bundle data) {

        Message msg = Message.obtain();
        // Using MK_DEFAULT_MESSAGE makes the handler dismiss the dialog before resultOnUI reads
        // the data.
        msg.what = MK_DEFAULT_MESSAGE;
        msg.setData(data);

        return msg;
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /**
     * Removes pending messages with this what from the shared handler, such as a queued
     * MK_SHOW_LOADING_DIALOG.
     */
    public void cancelMessage(int what) {
        handler.removeMessages(what);
    }

}

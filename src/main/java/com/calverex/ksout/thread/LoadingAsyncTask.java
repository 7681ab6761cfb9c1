/*
 * AsyncTask base that shows an optional dialog before the work starts and dismisses it when a
 * result arrives. Cancelling the dialog cancels the task without interrupting it. The dialog is
 * held by a soft reference, so showing and dismissing are skipped once it has been collected.
 */
package com.calverex.ksout.thread;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

public abstract class LoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private SoftReference<Dialog> dialogSoftReference = null;

	public LoadingAsyncTask(Dialog d) {

		if (d != null) {
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LoadingAsyncTask.this.cancel(false);
				}
			});

			dialogSoftReference = new SoftReference<>(d);
		}
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// A task that was already cancelled, for example through the dialog before execution,
		// shows no dialog.
		if (!isCancelled()) {
			showLoadingDialog();
		}

	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// A cancelled task gets onCancelled instead of onPostExecute, so this dismissal runs only
		// for tasks that completed.
		closeLoadingDialog();
	}

	private void showLoadingDialog() {

		Dialog dialog = dialogSoftReference == null ? null : dialogSoftReference.get();
		if (dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	private void closeLoadingDialog() {

		Dialog dialog = dialogSoftReference == null ? null : dialogSoftReference.get();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

	@SafeVarargs
    public final void executeMyself(Params... params) {
		// Runs the task on the shared parallel pool instead of the serial executor that execute
		// uses.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , params);
	}

}

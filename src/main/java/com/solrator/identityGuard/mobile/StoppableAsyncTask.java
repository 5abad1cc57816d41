/*
 * A base AsyncTask that can show a modal progress dialog for its work. Pressing back while the
 * dialog is showing stops the task: the dialog is dismissed, the task is cancelled with
 * interruption, and then the onBack hook is called. onBack does nothing here, so subclasses can
 * override it.
 */
package com.solrator.identityGuard.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;

abstract class StoppableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private class CancelableProgressDialog extends ProgressDialog
	{
		public CancelableProgressDialog(Context context)
		{
			super(context);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			boolean retval = false;

			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				stop();
				onBack();
				retval = true;
			}
			else
				retval = super.onKeyUp(keyCode, event);

			return retval;
		}
	}

	private CancelableProgressDialog	dialog	= null;

	void stop()
	{
		stopDialog();
		// Cancels only once, so calling stop again after a cancel does nothing more to the task.
		if (!isCancelled())
			cancel(true);
	}

	void onBack()
	{
	}

	protected void createDialog(Context context, String msg)
	{
		// Calling this while a dialog exists logs a warning and replaces the old dialog.
		if (dialog != null)
		{
			LogDelegate.logWarning(getClass().getName(), "Dialog is not null");
			stopDialog();
		}

		dialog = new CancelableProgressDialog(context);
		dialog.setMessage(msg);
		// Touching outside does not close the dialog; only back does, through stop.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void stopDialog()
	{
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				// Any exception from dismiss is ignored, and the reference is cleared either way,
				// so the next createDialog starts fresh.
				try
				{
					dialog.dismiss();
				}
				catch (Exception e)
				{
				}
			}
			dialog = null;
		}
	}
}

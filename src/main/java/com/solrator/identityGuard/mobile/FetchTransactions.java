/*
 * Runs an async task that asks StartupService to poll, shows a "fetching" dialog, and waits in the
 * background until the service's poll counter moves past the value recorded at start. When it
 * finishes, or when the user presses back, processPending runs once. It either shows an info
 * dialog when no status-0 transactions exist or opens TransactionPending with request 13.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

class FetchTransactions extends StoppableAsyncTask<Void, Void, Void> {

	private Activity parent;
	private Dialog  mDialog;
	private boolean mDoneProcess = false;
	private long    mPollCounter = 0L;

	FetchTransactions ( Activity parent) {
		this.parent = parent;
	}

	@Override
	protected Void doInBackground (Void... params) {
		try {
			// Re-checks after each wake-up, so the loop ends only when the counter differs from
			// the value read in onPreExecute, or on interrupt.
			while (mPollCounter == StartupService.getPollCounter()) {
				StartupService.waitPollCounter();
			}
		} catch (InterruptedException e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			stopDialog();
			processPending();
		}
	}

	@Override
	protected void onPreExecute (){
	    super.onPreExecute();
		if (!isCancelled()) {
			// The counter is read before the poll starts, so a completed poll shows up as a
			// change.
			mPollCounter = StartupService.getPollCounter();
			Intent i = new Intent(parent, StartupService.class);
			i.putExtra("cmd", "poll");
			parent.startService(i);
			createDialog( parent, parent.getString(R.string.fetching));
		}
	}

	@Override
	void stop (){
		super.stop();
		// A dialog that fails to dismiss is still dropped.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
				}
			}
			mDialog = null;
		}
	}

	@Override
	void onBack() {
		processPending();
	}

	/**
	 * The mDoneProcess flag and the method lock ensure that onPostExecute and onBack together act
	 * at most once.
	 */
	private synchronized void processPending(){
		if (!mDoneProcess) {
			mDoneProcess = true;

			if (TransactionManager.getInstance().getTransactionCountByStatus(0)==0) {
				if (mDialog != null && mDialog.isShowing()){
					try {
						mDialog.dismiss();
					} catch (Exception e) {
					}
				}
				String msg;
				// When the policy blocks any identity, the empty-result message explains that
				// instead of "no transactions".
				if (!SecurityPolicyUtil.getInstance().getIdentitiesNotAllowed().isEmpty()) {
					msg = parent.getString(R.string.unsecured_device_transaction_poll);
				} else {
					msg = parent.getString(R.string.notransactions);
				}
				mDialog = DialogUtils.info(parent, msg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mDialog = null;
					}
				});
			} else parent.startActivityForResult(new Intent(parent, TransactionPending.class), 13);
		}
	}

}

package com.solrator.identityGuard.mobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;

/** 
 * Provide the user interface for the one time access confirmation code.
 */
public class TransactionConfirm extends ActivityWithIdle {
	/** Transaction we're working with. */
	private IGTransaction mTransaction;

	/** Dialog for notifications. */
	private Dialog mDialog;

	/** Display for response code. */
	private OTPDisplay mOTPResponse;

	/** Message id for updating OTP display. */
	private static final int OTP_DISPLAY_UPDATE = 0;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transconfirm);

		// setup the action bar
		Helpers.getDefaultActionBar(this, R.string.confirm, true);

		// get the transaction
		String txnid = getIntent().getStringExtra("txnid");
		// An unknown or missing "txnid" ends the screen with an exception, so callers must pass
		// the id of a transaction the TransactionManager already holds.
		mTransaction = TransactionManager.getInstance().get(txnid);
		if (mTransaction == null)
			throw new IllegalArgumentException("Unknown transaction.");

		// setup the summary section
		TokenIdentity id = Identities.getInstance().getByIdOrDeletedId(
				mTransaction.getIdentityId());
		ViewGroup idlayout = (ViewGroup) findViewById(R.id.id);
		Util.setTransactionHeader(idlayout, id, false, this);

		// get the confirm code
		try {
			String code = id.getConfirmCode(mTransaction);
			// The display is sized from the code's own length, so a code of any length fits.
			mOTPResponse = new OTPDisplay(
					(TableLayout) findViewById(R.id.responsecode),
					code.length(), 0);
			mOTPResponse.setOTP(handler, code);
		} catch (Exception e) {// Crypto error
			// A failure here is logged and the screen closes as if backed out, since there is no
			// code to show or confirm.
			Log.e(getClass().getName(), "Crypto error.", e);
			setResult(1, null);
			finish();
			return;
		}

		// scroll to the bottom
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
		// Posted rather than run at once, so the scroll happens after the views have been laid out
		// and the full height is known.
		scroll.post(new ScrollBottom(scroll));

		// configure the OK button
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// made sure the dialog is dismissed
		if (mDialog != null) {
			// Dismissed here so the dialog's window is not left attached to a destroyed activity.
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Backing out reports result 1 to the activity that started this one. Confirming reports
		// whatever the details screen returns instead.
		setResult(1, null);
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transactionconfirm_menu, menu);
		return true;
	}

	/** {@inheritDoc} */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// navigate up
			Util.navigateUp(this);
			break;
		case R.id.menu_info:
			Util.help(this, null, RequestCode.HELP);
			break;
		case R.id.menu_copy:
			// Before Honeycomb only the text clipboard exists. From Honeycomb on, the code goes in
			// as a plain-text ClipData.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbm != null)
					cbm.setText(mOTPResponse.getOTP());
			} else {
				android.content.ClipboardManager cbm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (cbm != null) {
					// The label is empty; only the code text is placed on the clipboard.
					ClipData clip = ClipData.newPlainText("", mOTPResponse.getOTP());
					cbm.setPrimaryClip(clip);
				}
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Save the confirmation and return to the transaction details
	 */
	private void confirmSave() {
		// update the transaction status and response
		try {
			// The response and status are set before saving so both are stored together. The
			// notification is refreshed only after the save succeeds. Status 1 is the one the list
			// shows with the confirm icon.
			mTransaction.setTransactionResponse(TransactionResponse.CONFIRM);
			mTransaction.setStatus(IGTransaction.STATUS_CONFIRM);
			TransactionManager.getInstance().save();
			StartupService.updateTransactionNotification(this);

			// redisplay the details
			Intent intent = new Intent();
			intent.putExtra("txnid", mTransaction.getTransactionId());
			intent.setClass(this, TransactionDetails.class);
			// Request 13 makes onActivityResult hand the details screen's result back and close
			// this screen. If saving throws, none of this runs and the error is only logged.
			startActivityForResult(intent, 13);
		} catch (Exception e) {
			LogDelegate.logError(getClass().getName(),
					"Error saving transaction.", e);
		}
	}

	/** Confirm the transaction. */
	private void confirm() {
		// check for confirmation preference
		if (PreferencesManager.getInstance(getApplicationContext())
				.getConfirmActionsPreference()) {
			// Any earlier prompt is dismissed first, so only one is ever shown and mDialog refers
			// to it.
			if (mDialog != null)
				// make sure it's gone
				mDialog.dismiss();
			mDialog = DialogUtils.yesno(this,
					getString(R.string.confirmconfirmmsg),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								confirmSave();
								break;
							default:
								break;
							}
							// Cleared for either button, so onDestroy does not dismiss a dialog
							// that is already gone.
							mDialog = null;
						}
					});
		} else
			// save the confirmation
			confirmSave();
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request 5 is the help screen opened from the info menu item.
		case RequestCode.HELP:
			// finish on a non-zero help result
			if (resultCode != 0) {
				setResult(0, null);
				finish();
			}
			break;
		case 13:
			// exit
			setResult(resultCode, null);
			finish();
			break;
		}
	}

	
	/** Message handler to handle the display. */
	private Handler handler = new Handler() {
		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {
			// Only arg1 is checked; messages with any other arg1 are ignored.
			if (msg.arg1 == OTP_DISPLAY_UPDATE)
				mOTPResponse.updateDisplay();
		}
	};

	
	/** Scroll the view to the bottom when posted. */
	static class ScrollBottom implements Runnable {
		/**
		 * Static, so a posted instance keeps only the scroll view and no reference to the
		 * activity.
		 */
		ScrollView view;
		ScrollBottom(ScrollView v) {view = v;}
		@Override
		public void run() {
			view.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}
}

/*
 * A screen where the user reports a concern about the transaction named by the "txnid" extra. The
 * agree button, after a yes/no prompt when the confirm-actions preference is on, marks the
 * transaction as a concern, saves it, updates the pending notification and opens its details
 * screen. The result from the details screen becomes this screen's result. Back returns CANCEL.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;

public class TransactionConcern extends ActivityWithIdle
{
	/**
	 * Item id for the info entry that onCreateOptionsMenu adds in code.
	 */
	private static final int	MENU_INFO		= 1;
	
	private IGTransaction		mTransaction;
	private Dialog				mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transconcern);
		
		Helpers.getDefaultActionBar(this, R.string.concern, true);

		Intent intent = getIntent();
		String txnid = intent.getStringExtra("txnid");
		mTransaction = TransactionManager.getInstance().get(txnid);
		// An unknown transaction id throws from onCreate, so callers must pass an id known to
		// TransactionManager.
		if (mTransaction == null)
			throw new IllegalArgumentException("Unknown transaction.");
		// Looks up deleted identities too, so the header and message still name the identity after
		// it is removed.
		TokenIdentity id = Identities.getInstance().getByIdOrDeletedId(mTransaction.getIdentityId());
		
		ViewGroup idlayout = (ViewGroup) findViewById(R.id.id);
		Util.setTransactionHeader(idlayout, id, false, this);

		TextView concernText = (TextView) findViewById(R.id.concernmsg);
		concernText.setText(getString(R.string.concernmsg, id.getName()));

		Button agree = (Button) findViewById(R.id.agree);
		agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		setResult(ResponseCode.CANCEL, null);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				Util.navigateUp(this);
				retval = true;
				break;
			case MENU_INFO:
				retval =  true;
				Util.help(this, null, RequestCode.HELP);
				break;
		}
		return retval;
	}

	private void confirmsave()
	{
		try
		{
			// The response and status must be set before save so they are stored. The notification
			// is updated after save so its pending count no longer includes this transaction.
			mTransaction.setTransactionResponse(TransactionResponse.CONCERN);
			mTransaction.setStatus(IGTransaction.STATUS_CONCERN);
			TransactionManager.getInstance().save();
			StartupService.updateTransactionNotification(this);
			Intent intent = new Intent();
			intent.putExtra("txnid", mTransaction.getTransactionId());
			intent.setClass(this, TransactionDetails.class);
			startActivityForResult(intent, RequestCode.TRANSACTION_DETAILS);
		}
		catch (Exception e)
		{
			// On failure the error is only logged and the screen stays open.
			LogDelegate.logError(getClass().getName(), "Error saving transaction.", e);
		}
	}

	private void confirm()
	{
		// When the preference is off, the concern is saved without asking.
		if (PreferencesManager.getInstance(getApplicationContext()).getConfirmActionsPreference())
		{
			if (mDialog != null)
				mDialog.dismiss();

			mDialog = DialogUtils.yesno(TransactionConcern.this, getString(R.string.concernconfirmmsg), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{

					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							confirmsave();
							break;
					}

					// Cleared after either button so onDestroy does not dismiss a dialog that is
					// already closed.
					mDialog = null;
				}
			});
		}
		else
		{
			confirmsave();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case RequestCode.HELP:
				// A non-OK result from help closes this screen and reports OK.
				if (resultCode != ResponseCode.OK)
				{
					setResult(ResponseCode.OK, null);
					finish();
				}
				break;
			case RequestCode.TRANSACTION_DETAILS:
				// The details screen's result code is passed through unchanged to this screen's
				// caller.
				setResult(resultCode, null);
				finish();
				break;
		}
	}
}

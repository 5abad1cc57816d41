/*
 * Shows the registration code of the identity named by the "idname" extra. Both the done button
 * and the back key go through one yes/no confirmation. On yes, it opens the OTP screen for the
 * same identity, unless the "reactivate" extra is true, and then returns OK and finishes. The
 * options menu offers help and copying the code to the clipboard. At most one confirmation dialog
 * is kept in mDialog at a time, and onDestroy dismisses it.
 */
package com.solrator.identityGuard.mobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

public class RegistrationCode extends ActivityWithIdle
{
	private TokenIdentity		mId;
	private Dialog				mDialog		= null;
	/**
	 * Read from the launching intent's "reactivate" extra. When it is true, confirming only
	 * finishes this screen and does not open the OTP screen.
	 */
	private boolean				reactivate	= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registrationcode);

		Intent intent = getIntent();
		String idname = intent.getStringExtra("idname");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(this.getString(R.string.registration_title, idname));
		// getByName's result is dereferenced below without a check, so the launching intent must
		// name an existing identity.
		mId = Identities.getInstance().getByName(idname);
		reactivate = intent.getBooleanExtra("reactivate", false);

		boolean small = false;
		ImageView idgraphic = (ImageView) findViewById(R.id.idgraphic);
		// A layout without the idgraphic view gets the small header, so both layout variants can
		// share this code.
		if (idgraphic == null)
			small = true;

		Util.setHeader(null, idgraphic, small, mId, true);

		TextView regcode = (TextView) findViewById(R.id.registrationcode);
		regcode.setText(mId.getBaseIdentity().getRegistrationCode());

		Button ok = (Button) findViewById(R.id.registrationdone);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				confirmExitBeforeLeaving();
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first event of a back press is caught; repeats from a held key go to super.
		// Returning true stops the default back handling, so the screen closes only through the
		// dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			confirmExitBeforeLeaving();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	void performExitAction(TokenIdentity id)
	{
		if (!reactivate)
		{
			Intent result = new Intent();
			result.setClass(this, OTPResponse.class);
			result.putExtra("idname", id.getName());
			// This screen finishes right after this call, so the OTP screen takes its place
			// instead of returning here.
			startActivityForResult(result, RequestCode.OTP_RESPONSE);
		}

		setResult(ResponseCode.OK, null);
		finish();
	}

	void confirmExitBeforeLeaving()
	{
		// Dismissing the previous dialog keeps repeated back presses from stacking several
		// dialogs.
		if (mDialog != null)
			mDialog.dismiss();

		mDialog = DialogUtils.yesno(RegistrationCode.this, getString(R.string.regconfirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						performExitAction(mId);
						break;
				}
				// Cleared after either button so onDestroy does not dismiss a dialog that is
				// already closed.
				mDialog = null;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.identity_show_regcode, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;
		switch (item.getItemId())
		{
			case R.id.menu_info:
				retval = true;
				Util.help(this, null, RequestCode.HELP);
				break;

			case R.id.menu_copy:
				retval = true;
				String code = mId.getBaseIdentity().getRegistrationCode();
				// Below API 11 only the deprecated android.text.ClipboardManager is available.
				// Newer devices store a ClipData with an empty label.
				if (Build.VERSION.SDK_INT < 11)
				{
					@SuppressWarnings("deprecation")
					ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (cbm != null)
						cbm.setText(code);
				}
				else
				{
					android.content.ClipboardManager cbm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (cbm != null)
						cbm.setPrimaryClip(ClipData.newPlainText("", code));
				}
				break;
		}
		return retval;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case RequestCode.OTP_RESPONSE:
			case RequestCode.HELP:
				// A non-OK result from the OTP or help screen also closes this screen and reports
				// OK to its caller.
				if (resultCode != ResponseCode.OK)
				{
					setResult(ResponseCode.OK, null);
					finish();
				}
				break;
		}
	}
}

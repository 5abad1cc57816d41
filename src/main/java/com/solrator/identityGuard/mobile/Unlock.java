/*
 * Shows an unlock challenge, accepts a numeric unlock code and, when PINUtils accepts the pair,
 * starts the PIN change screen and forwards that screen's result to this activity's caller. The
 * challenge is kept in a static field, so it persists across activity instances until a correct
 * code clears it. Cancel and back set the IdleManager force-exit flag and finish with result 1,
 * and onResume finishes with result 2 whenever that flag is already set. At most one dialog is
 * tracked in mDialog; it is dismissed before being replaced and when the activity is destroyed.
 */
package com.solrator.identityGuard.mobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.PINUtils;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

public class Unlock extends AppCompatActivity {
	/**
	 * Static so a recreated activity shows the same challenge instead of generating a new one; it
	 * is reset to null only after a code passes the check.
	 */
	private static String mResetCode = null;

	private TextView mPINResetCode;
	private EditText mPINUnlockCode;
	private Button mUnlock;
	private Dialog mDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock);
		Helpers.getDefaultActionBar(this, R.string.unlock, false);

		// A challenge is generated only when none is pending; if generation throws, the field
		// stays null and the next onCreate tries again.
		if (mResetCode == null) {
			try {
				mResetCode = TokenIdentity.getUnlockChallenge();
			} catch (Exception e) {
				LogDelegate.logError(getClass().getName(), "Error generating unlock challenge.", e);
			}
		}
		mPINResetCode = (TextView) findViewById(R.id.pinresetcode);
		mPINResetCode.setText(mResetCode);

		mUnlock = (Button) findViewById(R.id.unlock);
		// Stays disabled until the text watcher below sees a non-blank entry.
		mUnlock.setEnabled(false);
		mUnlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unlock();
			}
		});

		// The cancel button is looked up only on API 14 and later, and it may be absent from the
		// layout, hence the null check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Button cancel = (Button) findViewById(R.id.cancel);
			if (cancel != null) {
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						IdleManager im = IdleManager.getInstance(getApplicationContext());
						im.setForceExit(true);
						setResult(1, null);
						finish();
					}
				});
			}
		}

		mPINUnlockCode = (EditText) findViewById(R.id.pinunlockcode);
		// Replaces any other filters so that only digits can be typed.
		mPINUnlockCode.setFilters(new InputFilter[] {DigitsKeyListener.getInstance()} );
		mPINUnlockCode.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				final String val = s.toString().trim();
				mUnlock.setEnabled(val.length() != 0);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the flag is set, a resumed instance exits at once with result 2 instead of showing
		// the challenge.
		if (IdleManager.getInstance(getApplicationContext()).getForceExit()) {
			setResult(2);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 11 is the request code unlock() uses for the PIN change screen; any other code falls
			// through the switch without finishing this activity.
			case 11:
				// on success, change the PIN
				// else return home
				if (resultCode == 0) {
					// Result 0 from the PIN change clears the lockout, persists it and lifts the
					// force-exit flag; if saving throws, the caller receives 1 instead of 0.
					try {
						PINManager.getInstance().resetLockout();
						PINManager.getInstance().save();
						IdleManager.getInstance(getApplicationContext()).setForceExit(false);
					} catch (Exception e) {
						LogDelegate.logError(getClass().getName(), "Error saving PIN.", e);
						resultCode = 1;
					}
				}
				setResult(resultCode, null);
				finish();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.unlock_menu, menu);
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Passed to Util.reinit so that the dialog can clear mDialog through this listener.
		final DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDialog = null;
			}
		};
		switch (item.getItemId()) {
			case R.id.menu_reinit:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = Util.reinit(this, dismiss);
				break;
			case R.id.menu_info:
				Util.help(this, "2", RequestCode.HELP, true, true);
				break;
			case R.id.menu_copy:
				// API levels below 11 use the older text clipboard; later levels put the challenge
				// on the clipboard as a plain-text ClipData.
				if (Build.VERSION.SDK_INT < 11) {
					ClipboardManager cbm =  (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (cbm != null) {
						cbm.setText(mPINResetCode.getText().toString());
					}
				}
				else {
					android.content.ClipboardManager cbm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (cbm != null) {
						ClipData cd = ClipData.newPlainText("", mPINResetCode.getText().toString());
						cbm.setPrimaryClip(cd);
					}
				}
				break;
			default:
				ret = false;
		}
		return ret;
	}

	private void unlock() {
		// The displayed challenge is read back from the text view, and the entered code is
		// trimmed, matching the check that enabled the button.
		final boolean passed = PINUtils.checkUnlockCode(mPINResetCode.getText().toString(), mPINUnlockCode.getText().toString().trim());
		if (passed) {
			// clear reset challenge
			mResetCode = null;
			// Clearing the challenge first means any later onCreate draws a fresh one; the PIN
			// change result returns through onActivityResult with request 11.
			startActivityForResult(new Intent(PINChange.class.getName()), 11);
		}
		else {
			// Dismisses any open dialog so only one is tracked; the listener passed to the error
			// dialog clears mDialog when it is clicked.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mDialog = DialogUtils.error(this, this.getString(R.string.invalidunlock), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mDialog = null;
				}});
		}
	}

	@Override
	public void onBackPressed() {
		// Same exit path as the cancel button: force exit, then result 1.
		IdleManager im = IdleManager.getInstance(getApplicationContext());
		im.setForceExit(true);
		setResult(1, null);
		finish();
	}
}

/*
 * Ties IdleManager to this list activity's lifecycle unless mDisableIdle is set: onResume resumes
 * the idle tracking with this activity, onPause stops it, and each user interaction reports
 * activity. For request codes 0, 1 and 2, a cancelled result also counts as activity, while any
 * other result is passed back to this activity's caller and the activity finishes.
 */
package com.solrator.identityGuard.mobile;

import android.content.Intent;

import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.mobile.support.ActionBarListActivity;

/**
 * A list activity that supports the idle timeout.
 */
public class ListActivityWithIdle extends ActionBarListActivity {

	private boolean mDisableIdle = false;
			
	@Override
	public void onResume() {
		super.onResume();
		if (!mDisableIdle) {
			IdleManager.getInstance(getApplicationContext()).resume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!mDisableIdle) {
			IdleManager.getInstance(getApplicationContext()).stop();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (!mDisableIdle) {
			IdleManager.getInstance(getApplicationContext()).activity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case 0:
		case 1:
		case 2:
			// Example: request 1 returning RESULT_OK sets RESULT_OK with no data and finishes;
			// request codes other than 0 to 2 do nothing here.
			if (resultCode == RESULT_CANCELED) {
				if (!mDisableIdle) {
					IdleManager.getInstance(getApplicationContext()).activity();
				}
			} else {
				setResult(resultCode, null);
				finish();
			}
			break;
		}
	}

	@Override
	void setDisableIdle(boolean value) {
		mDisableIdle = value;
	}
	
	@Override
	boolean getDisableIdle() {
		return mDisableIdle;
	}

	
}

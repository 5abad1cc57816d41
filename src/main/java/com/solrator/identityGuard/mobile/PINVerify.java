/*
 * Checks the entered PIN against PINManager and reports the outcome as an activity result: 0 on
 * success or when no PIN is needed, 2 on a forced exit or close, and AppLocked's own result after
 * a lockout. Launch extras choose the mode. Verify-only sets up fingerprint keys and clears a
 * "disabled by new enrollments" fingerprint status. Face-enable leaves IdleManager untouched. The
 * default mode clears the PIN-entry requirement. A wrong PIN updates and saves the lockout state,
 * then shows an error or, once PINManager reports locked, hands off to AppLocked.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solrator.identityGuard.fingerprint.FingerprintUtil;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

/**
 * PIN verification screen
 *
 */
public class PINVerify extends PINEntry {

    //
    // Extras
    //
    /** Value returned by getForceExit() */
    static final String FORCE_EXIT = "forceExit";

    /** If set, this activity always show and require PIN unlock */
    static final String FORCE_ENTRY = "forceEntry";

    /** Verify and notify only, i.e. don't touch IdleManager */
    static final String VERIFY_ONLY = "verifyOnly";

    /** PIN entry for enabling face unlock; doesn't touch IdleManager */
    static final String FACE_PIN_ENABLE = "faceEnablePin";

    /**
     * Request code for the AppLocked screen.
     */
    private final static int UNLOCK = 0;

    /**
     * Defaults match the getBooleanExtra defaults used in onCreate.
     */
    private boolean mForceExit = true;
    private boolean mForceEntry = false;
    private boolean mVerifyOnly = false;
    private boolean mEnableFacePin = false;
    
    private Dialog mDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        getSupportActionBar().setTitle(R.string.pinrequired);

        mForceExit = true;
        mForceEntry = false;
        mVerifyOnly = false;
        mEnableFacePin = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The flags are read before super.onCreate, so they are already set if the base setup
            // calls getInfoText or getForceExit.
            mForceExit = intent.getBooleanExtra(FORCE_EXIT, true);
            mForceEntry = intent.getBooleanExtra(FORCE_ENTRY, false);
            mVerifyOnly = intent.getBooleanExtra(VERIFY_ONLY, false);
            mEnableFacePin = intent.getBooleanExtra(FACE_PIN_ENABLE, false);
        }  
        super.onCreate(savedInstanceState);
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
    protected void onResume() {
        super.onResume();

        // A pending forced exit finishes with result 2. Otherwise, unless FORCE_ENTRY is set, the
        // screen closes with 0 when IdleManager needs no PIN.
        if (IdleManager.getInstance(getApplicationContext()).getForceExit()) {
            setResult(2);
            finish();

        } else if (!mForceEntry &&
                   !IdleManager.getInstance(getApplicationContext()).needsPINEntry()) {
        	Log.i("PinVerify", "No force entry");
            setResult(0);
            finish();
        }
    }
    
    @Override
    public void validatePIN() {

        if (!PINManager.getInstance().validate(getPINValue())) {
            try {
                // A failure to save the lockout is only logged, and the wrong-PIN handling
                // continues.
                PINManager.getInstance().updateLockout();
                PINManager.getInstance().save();
            } catch (Exception e) {
                LogDelegate.logError(getClass().getName(), "Error saving PIN.", e);
            }

            if (PINManager.getInstance().isLocked()) {
                // Once locked, the result from AppLocked decides this screen's result in
                // onActivityResult.
                Intent lockIntent = new Intent(AppLocked.class.getName());
                startActivityForResult(lockIntent, UNLOCK);

            } else {
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                // The message is formatted with the current lockout count from PINManager and the
                // fixed number 5.
                mDialog = DialogUtils.error(this,
                                            getString(R.string.invalidpin,
                                                      PINManager.getInstance().getLockout(),
                                                      5),
                                            new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = null;
                    }
                });
                
                // Clears the entry so the user can try again.
                reset();
            }

        } else {
            // The PIN store is saved only when resetLockout returns true.
            if (PINManager.getInstance().resetLockout()) {
                try {
                    PINManager.getInstance().save();
                } catch (Exception e) {
                	LogDelegate.logError(getClass().getName(), "Error saving PIN.", e);
                }
            }
            if (mVerifyOnly) {
                FingerprintUtil.initializeFingerprintKeys(getApplicationContext());

                // If fingerprints are disabled due to new fingerprint enrollment, re-enable them.
                if (PreferencesManager.getInstance(getApplicationContext()).getFingerprintStatusPreference()
                        .equals(getString(R.string.fingerprint_disabled_new_enrollments))) {
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    // Clearing the stored status with apply writes it asynchronously.
                    prefs.putString("pref_key_fingerprint_status", "");
                    prefs.apply();
                }

            } else if (!mEnableFacePin) {
                // In the default mode, a correct PIN lifts the PIN requirement and records
                // activity.
                IdleManager.getInstance(getApplicationContext()).setRequiresPINEntry(false);
                IdleManager.getInstance(getApplicationContext()).activity();
            }
            setResult(0, null);
            finish();
        }
    }

    @Override
    public String getInfoText() {
    	String infoText;
    	if(mEnableFacePin) {
    		 infoText = getString(R.string.pinaccess_face);
    	}
    	else {
	        if (mVerifyOnly) {
	            infoText = getString(R.string.pinaccess_fingerprint);
	        } else {
	            infoText = getString(R.string.pinaccess);
	        }
    	}

        return infoText;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);

        switch (req) {
        case UNLOCK:

            Intent returnData = null;

            // A non-zero result from AppLocked sets a forced exit; a zero result passes back an
            // unlockFlag extra.
            if (res != 0) {
                IdleManager.getInstance(getApplicationContext()).setForceExit(true);
            } else {
                returnData = new Intent();
                returnData.putExtra("unlockFlag", true);
            }

            setResult(res, returnData);
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean getForceExit() {
        // Value of the FORCE_EXIT extra, true when it is absent.
        return (mForceExit);
    }

    @Override
    public void close() {
        // Result 2 matches the forced-exit result from onResume.
        setResult(2, null);
        finish();
    }
}

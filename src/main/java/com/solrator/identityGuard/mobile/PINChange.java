/*
 * Sets a new PIN in two steps. validatePIN checks the entry against PINUtils rules and then starts
 * PINConfirm for a second entry. onActivityResult saves the PIN only when the confirmation returns
 * result 0 with the same value. It then clears the PIN-entry requirement and records activity in
 * IdleManager. Every failure shows one error dialog and resets the entry.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.PINUtils;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

/**
 * PIN change screen
 *
 */
public class PINChange extends PINEntry {

    /**
     * Serves both as the request code for PINConfirm and as the result code meaning success.
     */
    private final static int PIN_RESULT = 0;

    /**
     * At most one error dialog at a time; an older one is dismissed before a new one is shown, and
     * any open one is dismissed in onDestroy.
     */
    private Dialog mDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.pinnew);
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
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        String value = null;

        switch (req) {
        case PIN_RESULT:
            if (data != null) {
                // Missing data leaves value null, so the comparison below fails and an error is
                // shown.
                value = data.getStringExtra(PINConfirm.PIN_VALUE);
            }

            // PINConfirm returns 0 after an entry and 1 when closed, so closing it also counts as
            // a mismatch.
            if (res == PIN_RESULT && getPINValue().equals(value)) {
                try {
                    PINManager.getInstance().set(getPINValue());
                    PINManager.getInstance().save();
                    IdleManager.getInstance(getApplicationContext()).setRequiresPINEntry(false);
                    IdleManager.getInstance(getApplicationContext()).activity();
                    setResult(PIN_RESULT, null);
                    finish();
                } catch (Exception e) {
                    // Errors from setting or saving the PIN are shown as the exception text, and
                    // the entry is reset.
                    showErrorAndReset(e.toString());
                }

            } else {
                showErrorAndReset(getString(R.string.invalidconfirmpin));
            }
            break;

        default:
            break;
        }
    }

    private void showErrorAndReset(String message) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = DialogUtils.error(this, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mDialog = null;
            }
        });

        reset();
    }

    @Override
    public void validatePIN() {

        // Reject PINs that the PIN rules do not allow
        if (!PINUtils.isValidPin(getPINValue())) {
            showErrorAndReset(getString(R.string.pinnotallowed));
        } else {
            // Opens the confirmation screen through an action named after the PINConfirm class.
            Intent pinAccessIntent = new Intent(PINConfirm.class.getName());
            startActivityForResult(pinAccessIntent, PIN_RESULT);
        }

    }

    @Override
    public String getInfoText() {
        return getString(R.string.pinenternew);
    }

    @Override
    public void close() {
        // Result 1 tells the caller that no PIN was set.
        setResult(1, null);
        finish();
    }
}

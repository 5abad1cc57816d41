package com.solrator.identityGuard.mobile.sdk;

import android.content.DialogInterface;

/**
 * Closes the dialog and leaves the activity open.
 */
public class NoFinishOnClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

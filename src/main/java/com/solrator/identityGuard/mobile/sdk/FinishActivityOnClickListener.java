package com.solrator.identityGuard.mobile.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the dialog and finishes the activity that showed it.
 */
public class FinishActivityOnClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    public FinishActivityOnClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}

package com.solrator.identityGuard.facerecognition;

import android.content.Context;
import android.os.Build;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.mobile.PreferencesManager;
import com.solrator.identityGuard.mobile.R;

/**
 * Utility to get the face recognition status
 */

public class FaceRecognitionStatusUtil {

    private static final String TAG = "FaceRecognitionStatusUtil";
    private static final String EMPTY = "";

    public static String getFaceRecognitionStatus(Context ctx) {
        // Returns the first reason face recognition is unavailable: PIN lock off, then fingerprint
        // chosen, then no registered identity. Next comes a stored non-empty status, and finally
        // the default summary, which is also used below API level 14.
        if (Build.VERSION.SDK_INT >= 14) {
            if (!PreferencesManager.getInstance(ctx).getPinLockPreference()) //lock screen pin must be enabled in settings
                return ctx.getString(R.string.face_enable_pinlock);
            else if (PreferencesManager.getInstance(ctx).getFingerprintPreference())//set to disabled if the Authentication Method is set to FP.
                return ctx.getString(R.string.fingerprint_disabled_facial_recognition);
            else if (!Identities.getInstance().getHasRegistered()) // must have at least one identity for face recognition
                return ctx.getString(R.string.face_disabled_no_identities);
            else if (!PreferencesManager.getInstance(ctx).getFaceRecognitionStatusPreference().equals(EMPTY))
                return PreferencesManager.getInstance(ctx).getFaceRecognitionStatusPreference();
        }
        return ctx.getString(R.string.summary_face_recognition);
    }
}

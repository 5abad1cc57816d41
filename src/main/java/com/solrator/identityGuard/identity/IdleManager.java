/*
 * Locks the app after a period of inactivity and sends the user to verification. Each activity
 * passes itself to resume. resume finishes the activity when an exit is forced, opens the
 * locked-PIN screen when the PIN is locked, and starts verification when needsPINEntry says so.
 * Otherwise it records activity and restarts the idle timer. The singleton holds the current
 * activity, the last-active time and the timeout, which are shared between these calls and the
 * timer callback.
 */
package com.solrator.identityGuard.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.facerecognition.FaceAuthenticationActivity;
import com.solrator.identityGuard.facerecognition.FaceRecognitionStatusUtil;
import com.solrator.identityGuard.fingerprint.FingerprintUtil;
import com.solrator.identityGuard.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.mobile.AppLocked;
import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.PINVerify;
import com.solrator.identityGuard.mobile.PreferencesManager;
import com.solrator.identityGuard.mobile.R;

import java.util.Timer;
import java.util.TimerTask;

public class IdleManager {

    private static IdleManager m_instance = null;

    private Activity mActivity;
    private Timer mTimer;
    private long mLastActive;
    private long mIdleTimeout;
    /**
     * Starts true, so right after creation needsPINEntry returns true whenever a PIN exists,
     * regardless of elapsed time.
     */
    private boolean mRequiresPINEntry = true;
    private boolean mForceExit = false;
    private boolean mFingerprintAuth = false;
    private boolean mFaceRecognition = false;

    private IdleManager(Context context) {
        this.resetLockoutTime(context);
        // Zero last-active time means no activity has been recorded yet.
        this.mLastActive = 0;
    }

    public static void init() {
        // Dropping the instance makes the next getInstance build a new one, which rereads the
        // timeout and resets every flag.
        IdleManager.m_instance = null;
    }

    public static synchronized IdleManager getInstance(Context context) {
        if (IdleManager.m_instance == null) {
            IdleManager.m_instance = new IdleManager(context);
        }
        return IdleManager.m_instance;
    }

    public void resetLockoutTime(Context context) {
        // The preference is in minutes: 5 becomes 300000 ms. The timer already scheduled keeps its
        // old delay; the new value takes effect at the next activity call.
        this.mIdleTimeout = PreferencesManager.getInstance(context).getPinAutolockPreference() * 60000L;
    }

    public void resume(Activity activity) {
        this.mActivity = activity;

        // Finish the activity if an exit was forced
        if (mForceExit) {
            // finish does not return early, so return here to skip the checks below for this activity.
            this.mActivity.setResult(2);
            this.mActivity.finish();
            return;
        }

        if (PINManager.getInstance().isLocked()) {
            LogDelegate.logDebug(this.getClass().getName(), "PIN is locked.  Proceeding to PIN unlock.");
            // A locked PIN takes priority over the idle check.
            this.mActivity.startActivityForResult(new Intent(AppLocked.class.getName()), 2);
        }
        else if (this.needsPINEntry()) {
            this.idleTimeout();
        }
        else {
            this.activity();
        }
    }

    public void stop() {
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        this.mTimer = null;
    }

    public boolean needsPINEntry() {
        if (!PINManager.getInstance().hasPIN()) {
            return false;
        }
        // No verification is needed only while the flag is clear and the timeout has not passed.
        // For example, last active at 1000000 with a 300000 timeout stays unlocked until 1300000.
        if (!this.getRequiresPINEntry() && this.mLastActive + this.mIdleTimeout >= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    private void idleTimeout() {
        mFingerprintAuth = PreferencesManager.getInstance(mActivity.getApplicationContext()).getFingerprintPreference();
        mFaceRecognition = PreferencesManager.getInstance(mActivity.getApplicationContext()).getFaceRecognitionPreference();
        String status = FingerprintUtil.getFingerprintStatus(mActivity.getApplicationContext());
        String faceRecognitionStatus = FaceRecognitionStatusUtil.getFaceRecognitionStatus(mActivity.getApplicationContext());
        if (PINManager.getInstance().hasPIN()) {
            // Setting the flag makes needsPINEntry return true on later resumes until some caller
            // clears it.
            setRequiresPINEntry(true);
            // Face recognition is tried first, then fingerprint, then PIN. Each biometric needs
            // both its preference and its status string to match the enabled resource text.
            if(mFaceRecognition && faceRecognitionStatus.equals(mActivity.getApplicationContext().getString(R.string.summary_face_recognition))) {
                LogDelegate.logDebug(this.getClass().getName(), "Idle timeout occurred.  Proceeding to Facial Recognition verification.");
                mActivity.startActivityForResult(new Intent(FaceAuthenticationActivity.class.getName()), 0);
            } else if(mFingerprintAuth && status.equals(mActivity.getApplicationContext().getString(R.string.fingerprint_enabled))) {
                LogDelegate.logDebug(this.getClass().getName(), "Idle timeout occurred.  Proceeding to Fingerprint verification.");
                mActivity.startActivityForResult(new Intent(FingerprintVerify.class.getName()), 0);
            }else {
                LogDelegate.logDebug(this.getClass().getName(), "Idle timeout occurred.  Proceeding to PIN verification.");
                mActivity.startActivityForResult(new Intent(PINVerify.class.getName()), 0);
            }
        }
        else {
            // With no PIN there is nothing to verify, so the idle timer just restarts.
            this.activity();
        }
    }

    public void activity() {
        this.mLastActive = System.currentTimeMillis();
        // The previous timer is cancelled first so only one idle timeout is ever pending.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }

        this.mTimer = new Timer();
        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and acts on whichever activity was last passed to
                // resume.
                IdleManager.this.idleTimeout();
            }
        }, this.mIdleTimeout);
    }

    public boolean getRequiresPINEntry() {
        return this.mRequiresPINEntry;
    }

    public void setRequiresPINEntry(boolean value) {
        this.mRequiresPINEntry = value;
    }

    public boolean getForceExit() {
        return this.mForceExit;
    }

    public void setForceExit(boolean value) {
        this.mForceExit = value;
    }
}

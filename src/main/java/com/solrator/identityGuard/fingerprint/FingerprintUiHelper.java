package com.solrator.identityGuard.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.mobile.R;

/**
 * Listens for a fingerprint on the FingerprintManager for the fingerprint dialog, shows the
 * sensor's messages in its status text and hands the outcome to the Callback. Errors are passed on
 * with the FingerprintManager error code unchanged.
 */
@TargetApi(23)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError(int errorId);
    }

    private final FingerprintManager mFingerprintManager;
    private final TextView mStatus;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    private boolean mSelfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mStatus = status;
        mCallback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable())
            return;
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mStatus.setText(R.string.fingerprint_hint);
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // The cancel that stopListening causes comes back here too; it is no error of the user's.
        if (!mSelfCancelled) {
            mStatus.setText(errString);
            mCallback.onError(errMsgId);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        mStatus.setText(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        mStatus.setText(R.string.fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mStatus.setText(R.string.fingerprint_success);
        mCallback.onAuthenticated();
    }
}

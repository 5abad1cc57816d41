/*
 * Shows the fingerprint prompt dialog for FingerprintVerify and passes the outcome back to it. The
 * host activity is captured in onAttach and must be a FingerprintVerify. setCryptoObject must be
 * called before the dialog resumes, because onResume passes that object to
 * FingerprintUiHelper.startListening. The helper calls back onAuthenticated or onError: success
 * forwards the crypto object to the activity and dismisses the dialog, while errors and the cancel
 * button switch the activity to PIN entry.
 */
package com.solrator.identityGuard.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.R;

public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintUiHelper.Callback {
    private static final String TAG = "FingerprintAuthenticationDialogFragment";
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;
    private FingerprintVerify mActivity;

    @Override
    @TargetApi(21)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCryptoObject across configuration changes; it is set only
        // through setCryptoObject and is not saved in the bundle.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Material_Light_Dialog);}

    @TargetApi(23)
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        getDialog().setTitle(getString(R.string.app_name));
        View v = inflater.inflate(com.solrator.identityGuard.mobile.R.layout.fingerprint_dialog_container,
                container, false);
        Button mCancelButton = (Button) v.findViewById(com.solrator.identityGuard.mobile.R.id.cancel_button);
        mCancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogDelegate.logInfo(TAG, "Fingerprint Dialog cancel button pressed");
                        // Cancelling passes fingerprint_enabled, which switchToPinAuthentication
                        // treats as a reason to leave an already-enabled fingerprint preference
                        // untouched.
                        mActivity.switchToPinAuthentication(com.solrator.identityGuard.mobile.R.string.fingerprint_enabled);
                    }
                });
        View mFingerprintContent = v.findViewById(com.solrator.identityGuard.mobile.R.id.fingerprint_container);
        mFingerprintContent.setVisibility(View.VISIBLE);
        mFingerprintUiHelper = new FingerprintUiHelper(
                mActivity.getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(com.solrator.identityGuard.mobile.R.id.fingerprint_icon),
                (TextView) v.findViewById(com.solrator.identityGuard.mobile.R.id.fingerprint_status), this);
        // When fingerprint authentication is unavailable, the dialog hands over to PIN entry right
        // away with fingerprint_disabled, and the activity then clears the fingerprint preference.
        if (!mFingerprintUiHelper.isFingerprintAuthAvailable()) {
            goToBackup(com.solrator.identityGuard.mobile.R.string.fingerprint_disabled);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning is tied to the resumed state: it starts here with the crypto object and stops
        // in onPause.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }

    @Override
    @TargetApi(23)
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a FingerprintVerify.
        mActivity = (FingerprintVerify) activity;
    }

    /**
     * Sets the crypto object to be passed in when authenticating with fingerprint.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject){
        mCryptoObject = cryptoObject;
    }
    /**
     * Stops the helper before switching, so scanning does not continue while the activity moves to
     * PIN entry.
     */
    private void goToBackup(int errMsgId) {
        mFingerprintUiHelper.stopListening();
        mActivity.switchToPinAuthentication(errMsgId);
    }

    @Override
    public void onAuthenticated() {
        // Callback from FingerprintUiHelper. Notify activity and dismiss dialog.
        mActivity.onSuccessfulAuthentication(mCryptoObject);
        // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss would
        // throw once the activity's state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onError(int errorId) {
        // Callback from FingerprintUiHelper. Fall back to PIN authentication.
        goToBackup(errorId);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}

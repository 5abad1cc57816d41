/*
 * Guards the return to the app with a face check, falling back to PIN verification. onCreate
 * checks the idle state, the camera permission, the licensed token and a stored facial structure.
 * It then finishes at once, falls back to PIN, or launches the face capture screen.
 * onActivityResult sorts capture exceptions into retryable and non-retryable cases and passes a
 * live-detected template to Authenticate, which matches it against the stored structure using the
 * saved license. retryAuthentication counts attempts in Util and relaunches capture until the
 * limit is passed, then locks face login. Success and failedNoRecovery both clear that shared
 * attempt count.
 */
package com.solrator.identityGuard.facerecognition;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Toast;

import com.solrator.identityGuard.facerecognition.zaldedorLicense.LicenseManager;
import com.solrator.identityGuard.facerecognition.facephimatcher.MatcherManager;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.PINVerify;
import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.Util;
import com.solrator.identityGuard.mobile.service.CountDownTimerService;
import com.solrator.identityGuard.permissions.PermissionsHandler;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCCustomized;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.matcher.AuthenticationResult;
import com.zaldedor.sdk.ui.FPhiUserControlAndroid;

/**
 * This activity will be used to render face layout and face authentication functionality will be invoked here.
 */
public class FaceAuthenticationActivity extends AppCompatActivity {

    public static final String TAG = "FaceAuthenticationActivity";
    /**
     * Camera is the only permission checked before capture starts.
     */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * Toast duration in milliseconds, passed to showCustomDurationToast together with
     * Toast.LENGTH_LONG.
     */
    private static final int CUSTOM_TOAST_DURATION = 7000;
    /**
     * Upper bound checked in retryAuthentication: counting from a cleared counter, failures 1 to 5
     * relaunch capture and the sixth locks face login.
     */
    private static final int MAX_ATTEMPTS = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the checks so the empty-structure test below can use it.
        String userFacialStructure = Util.getUserFacialStructure(this);
        // Check order matters: a forced exit wins over everything and returns result code 2, and
        // only then is a pending PIN entry required.
        if (IdleManager.getInstance(getApplicationContext()).getForceExit()) {
            setResult(2);
            finish();
        } else if (!IdleManager.getInstance(getApplicationContext()).needsPINEntry()) {
            setResult(0);
            finish();
        } else if (!getPermissionHandler().hasPermission()) {
            LogDelegate.logError(TAG, this.getResources().getString(R.string.perm_camera_face_authentication));
            com.solrator.identityGuard.identity.Util.showCustomDurationToast(this, this.getResources().getString(R.string.perm_camera_face_authentication), Toast.LENGTH_LONG, CUSTOM_TOAST_DURATION);
            failedNoRecovery();
        } else if (!Identities.getInstance().doesZaldedorLicensedTokenExist()) {
            failedNoRecovery();
        } else if (userFacialStructure == null || userFacialStructure.isEmpty()) {
            failedNoRecovery();
        } else {
            Intent intent = new Intent(getBaseContext(), FPhiUserControlAndroid.class);
            // Capture runs in WizardLiveness mode with the logo shown; retryAuthentication builds
            // the same configuration, so a change here must be repeated there.
            UCConfiguration conf = new UCConfiguration(UCMode.WizardLiveness);
            UCCustomized customized = new UCCustomized();
            customized.setShowLogo(true);
            conf.setCustomizedUserControl(customized);
            intent.putExtra("configuration", conf);
            // The capture screen's answer arrives in onActivityResult as a UCResult under the
            // "result" extra.
            startActivityForResult(intent, 19);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays true unless the exception type is one that cannot recover; it chooses between
        // retryAuthentication and failedNoRecovery when liveness is not detected.
        boolean retry=true;
        if (requestCode == Activity.RESULT_OK) {
            finish();
        }
        // Process result when face is extracted from the authentication view
        if(data!=null){
            UCResult ucResult = (UCResult) data.getParcelableExtra("result");
            if(ucResult!=null) {
                String message="";
                // Exceptions are only read when resultCode is 0, which is
                // Activity.RESULT_CANCELED, and the exception carries a type.
                if (resultCode == 0 && ucResult.getException() != null && ucResult.getException().getExceptionType() != null) {
                    LogDelegate.logWarning(TAG, "Exception type:" + ucResult.getException().getExceptionType());
                    switch (ucResult.getException().getExceptionType()) {
                        case CameraPermissionDenied:
                            //No Recovery
                            message = getResources().getString(R.string.perm_camera_face_required);
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                            retry = false;
                            break;
                        case SettingsPermissionDenied:
                            //No Recovery
                            message = getResources().getString(R.string.message_settings_permission_error);
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                            retry = false;
                            break;
                        case StoppedManually:
                            //No Recovery
                            LogDelegate.logWarning(TAG,getResources().getString(R.string.message_user_stopped_manually));
                            retry = false;
                            break;
                        // Timeout and unlisted types leave retry true, and their message is
                        // carried into the retry toast.
                        case Timeout:
                            //Retry
                            message = getResources().getString(R.string.message_timeout_error);
                            LogDelegate.logError(TAG, message);
                            break;
                        default:
                            //Retry
                            message = getResources().getString(R.string.message_not_authenticated);
                            LogDelegate.logWarning(TAG, message);
                            break;

                    }
                }
                LivenessDiagnostic livenessDiagnostic = ucResult.getLivenessDiagnostic();
                // Only a LivenessDetected diagnostic leads to matching; any other value, including
                // null, takes the retry-or-fail path whatever the exception was.
                if (livenessDiagnostic != null && livenessDiagnostic==LivenessDiagnostic.LivenessDetected) {
                    byte[] template = ucResult.getTemplate();
                    Authenticate(template);
                } else {
                    if(retry) {
                        // When no exception set a message, the liveness-failure text is used; for
                        // example, a capture without an exception but with a non-live diagnostic
                        // shows message_liveness_fail.
                        if (message.isEmpty() && livenessDiagnostic!=LivenessDiagnostic.LivenessDetected) {
                            message = getResources().getString(R.string.message_liveness_fail);
                        } else if (message.isEmpty()) {
                            message = getResources().getString(R.string.message_not_authenticated);
                        }
                        retryAuthentication(message);
                    }else{
                        failedNoRecovery();
                    }
                }
            }else{
                // A result intent without a UCResult still counts as one failed attempt.
                retryAuthentication(getResources().getString(R.string.message_not_authenticated));
            }

        }
    }

    // Authenticate template
    public void Authenticate(byte[] template){
        LogDelegate.logInfo(TAG,"Successfully extracted face template");
        try {
            LicenseManager _licenseManager = new LicenseManager();
            // The license is read from shared preferences under "license_matcher" and is null if
            // it was never saved.
            String license = _licenseManager.getLicense(this);
            String strStructure = Util.getUserFacialStructure(this);
            if(strStructure!=null && !strStructure.isEmpty()) {
                // The structure is stored as Base64 text and decoded to bytes before matching.
                byte[] structure = Base64.decode(strStructure,Base64.DEFAULT);
                // AuthenticateRetrain returns the match outcome plus a retrained structure; a null
                // result is treated like a negative match and costs an attempt.
                AuthenticationResult userStructure =  MatcherManager.AuthenticateRetrain(structure,template,license,this);
                if(userStructure!=null && userStructure.getIsPositiveMatch()){
                    successfulAuthentication(userStructure.getRetrainedUser());
                }else{
                    LogDelegate.logError(TAG, "Face recognition failed because of a negative match..");
                    retryAuthentication(getResources().getString(R.string.message_user_no_match));
                }
            }else{
                LogDelegate.logError(TAG, "Cannot get facial structure.Activity Exited..");
                failedNoRecovery();
            }
        }catch(LicenseActivationException ex){
            LogDelegate.logError(TAG, "Face recognition license activation failed due to:" + ex);
            failedNoRecovery();
        }catch (Exception e) {
            LogDelegate.logError(TAG, "Face recognition authentication failed due to:" + e);
            failedNoRecovery();
        }
    }

    /**
     * Retry authentication.
     * @param message which will be logged and shown to user.
     */
    private void retryAuthentication(String message){
        // The counter is kept by Util outside this activity, so it carries across relaunches until
        // success or failedNoRecovery clears it. It is incremented before reading, so the first
        // failure reports attempt 1.
        Util.setFaceAttemptCount(Util.getFaceAttemptCount(this) + 1, this);
        int attemptCount = Util.getFaceAttemptCount(this);
        LogDelegate.logInfo(TAG, "Retry Authentication Attempt:" + attemptCount);
        // Example: after the fifth failure the count is 5, so capture is relaunched with a message
        // saying 5 of 5; the sixth failure makes it 6 and locks.
        if(attemptCount<=MAX_ATTEMPTS){
            // The face_attempts string is formatted with the current count and the maximum.
            message=message+" "+getResources().getString(R.string.face_attempts,attemptCount,MAX_ATTEMPTS);
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getBaseContext(), FPhiUserControlAndroid.class);
            UCConfiguration conf = new UCConfiguration(UCMode.WizardLiveness);
            UCCustomized customized = new UCCustomized();
            customized.setShowLogo(true);
            conf.setCustomizedUserControl(customized);
            intent.putExtra("configuration", conf);
            startActivityForResult(intent,19);
        }else {
            LogDelegate.logError(TAG, "Face authentication attempts exhausted.Proceeding to lock..");
            Toast.makeText(getBaseContext(),getResources().getString(R.string.failed_face_attempt_lock), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Turns off the "pref_key_face" preference and starts CountDownTimerService with the
            // action "Face".
            prefs.putBoolean("pref_key_face", false);
            prefs.apply();
            Intent countDownIntent = new Intent(FaceAuthenticationActivity.this, CountDownTimerService.class);
            countDownIntent.setAction("Face");
            startService(countDownIntent);
            // failedNoRecovery clears the counter, so after a lock the next session counts from
            // zero.
            failedNoRecovery();
        }
    }

    /**
     * Failed authentication without further option for retry
     */
    private void failedNoRecovery() {
        Util.clearFaceAttempts(this);
        //Launch PIN VERIFY SCREEN
        Intent pinIntent = new Intent(PINVerify.class.getName());
        startActivityForResult(pinIntent, 0);
        setResult(0, null);
        finish();
    }

    /**
     * Successful authentication.
     * @param retainedUserStructure
     */
    public void successfulAuthentication(byte[] retainedUserStructure) {
        Util.clearFaceAttempts(this);
        // Overwrite stored user struct with retained user struct
        if (retainedUserStructure != null) {
            LogDelegate.logInfo(TAG, "Retrained user structure is not null");
            Util.setUserFacialStructure(retainedUserStructure, this);
        } else {
            LogDelegate.logError(TAG, "Retrained user structure from positive match authentication turned out be null");
        }
        // Clears the pending PIN requirement and reports activity to IdleManager before returning
        // 0.
        IdleManager.getInstance(getApplicationContext()).setRequiresPINEntry(false);
        IdleManager.getInstance(getApplicationContext()).activity();
        setResult(0, null);
        finish();
    }

    /**
     * @return permission handler for camera permissions
     */
    private PermissionsHandler getPermissionHandler() {
        // A new handler is built on each call for the camera permission only.
        return new PermissionsHandler(getApplicationContext(), REQUIRED_PERMISSIONS);
    }

}

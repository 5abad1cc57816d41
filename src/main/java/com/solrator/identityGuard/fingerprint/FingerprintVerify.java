/*
 * Gates the app behind a fingerprint check and falls back to the PINVerify screen. onCreate first
 * consults IdleManager: a forced exit finishes with result 2, and no pending PIN entry finishes
 * with result 0. Otherwise it initializes an AES/CBC/PKCS7 cipher with the keystore key that
 * FingerprintUtil created and, after one second, shows FingerprintAuthenticationDialogFragment
 * with that cipher. The dialog then calls onSuccessfulAuthentication or switchToPinAuthentication.
 * The success path encrypts a fixed message to prove the key was unlocked before clearing the PIN
 * requirement. The fallback path may update fingerprint preferences and then launches PIN entry.
 */
package com.solrator.identityGuard.fingerprint;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.PINVerify;
import com.solrator.identityGuard.mobile.PreferencesManager;
import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.service.CountDownTimerService;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintVerify extends AppCompatActivity {
    private static final String TAG = "FingerPrint";
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    private static final String SECRET_MESSAGE = "Secret Message";
    private KeyStore mKeyStore;
    private SharedPreferences mSharedPreferences;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IdleManager.getInstance(getApplicationContext()).getForceExit())
        {
            setResult(2);
            finish();
        }
        else if (!IdleManager.getInstance(getApplicationContext())
                .needsPINEntry())
        {
            setResult(0);
            finish();
        }
        else {
            setContentView(R.layout.fingerprintentry);
            getSupportActionBar().setTitle(R.string.fingerprint_protected);

            Cipher defaultCipher;
            try {
                // Builds "AES/CBC/PKCS7Padding", which must match the block mode and padding of
                // the key from FingerprintUtil.createKey or cipher initialization fails.
                String transformation = KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7;
                defaultCipher = Cipher.getInstance(transformation);
                // A false result covers both an invalidated key and any other keystore failure,
                // and both lead to PIN entry with the new-enrollments message.
                if (initCipher(defaultCipher, FingerprintUtil.DEFAULT_KEY_NAME)) {
                    Handler handler = new Handler();
                    // The dialog is shown after a 1000 ms delay and made non-cancelable, so it
                    // closes only through its cancel button or the helper callbacks.
                    handler.postDelayed(
                            new Runnable()
                            {
                                public void run()
                                {
                                    FingerprintAuthenticationDialogFragment mFragment = new FingerprintAuthenticationDialogFragment();
                                    mFragment.setCryptoObject(new FingerprintManager.CryptoObject(defaultCipher));
                                    mFragment.setCancelable(false);
                                    mFragment.show(getFragmentManager(),
                                            DIALOG_FRAGMENT_TAG);
                                }
                            }, 1000);
                } else {
                    LogDelegate.logInfo(TAG,
                            "Key Invalidated, may be because new fingerprint got enrolled");
                    switchToPinAuthentication(R.string.fingerprint_disabled_new_enrollments);
                }
            } catch (NoSuchAlgorithmException
                    | NoSuchPaddingException e) {
                LogDelegate.logError(TAG, "Failed to initialize cipher for key checks.Fall back to PIN verification",e);
                switchToPinAuthentication(R.string.fingerprint_enabled);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onSuccessfulAuthentication(@Nullable FingerprintManager.CryptoObject cryptoObject) {
        assert(cryptoObject != null);
        // If encryption fails, tryEncrypt has already switched to PIN entry, so returning here
        // keeps the PIN requirement in place.
        if (!tryEncrypt(cryptoObject.getCipher()))
            return;
        IdleManager.getInstance(getApplicationContext())
                    .setRequiresPINEntry(false);
        IdleManager.getInstance(getApplicationContext()).activity();
        setResult(0, null);
        finish();
    }

    /**
     * For errMsgId 5 the method does nothing. The fingerprint preference is kept only when the
     * reason is fingerprint_enabled and the preference is already true; any other reason turns it
     * off before PIN entry starts. Example: cancelling with the fingerprint lock on leaves the
     * preferences untouched, while new enrollments turn it off and store a status string that
     * getFingerprintStatus then reports.
     */
    public void switchToPinAuthentication(int errMsgId) {
        if(errMsgId != 5){
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            Boolean fingerprintLock = PreferencesManager.getInstance(getApplicationContext()).getFingerprintPreference();
            Boolean fingerprintAuthEnabled = errMsgId == R.string.fingerprint_enabled && fingerprintLock;
            if(!fingerprintAuthEnabled){
                prefs.putBoolean("pref_key_fingerprint",false);
                // errMsgId 7 is logged as a lockout, and CountDownTimerService is started with the
                // action "Fingerprint".
                if (errMsgId == 7) {
                    LogDelegate.logInfo(TAG,"Fingerprint Lockout Error");
                    Intent countDownIntent = new Intent(this,CountDownTimerService.class);
                    countDownIntent.setAction("Fingerprint");
                    startService(countDownIntent);
                } else if (errMsgId == R.string.fingerprint_disabled_new_enrollments) {
                    LogDelegate.logInfo(TAG,"Fingerprint New Enrollments error");
                    prefs.putString("pref_key_fingerprint_status", getString(R.string.fingerprint_disabled_new_enrollments));
                }
                prefs.apply();
            }
            // PIN entry is launched through an intent action equal to the PINVerify class name,
            // and this activity then finishes with result 0.
            startActivityForResult(new Intent(PINVerify.class.getName()), 0);
            setResult(0, null);
            finish();
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        boolean result = false;
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            LogDelegate.logError(TAG, "Failed to init Cipher");
            return false;
        }
        return result;
    }

    private boolean tryEncrypt(Cipher cipher) {
        try {
            // doFinal succeeds only if the key was unlocked by the fingerprint match behind this
            // CryptoObject; the ciphertext itself is discarded. On failure the user goes to PIN
            // entry with fingerprint_enabled, which keeps an enabled fingerprint preference.
            byte[] encrypted = cipher.doFinal(SECRET_MESSAGE.getBytes());
            LogDelegate.logInfo(TAG, "Fingerprints Successfully Authenticated");
            return true;
        }catch (BadPaddingException | IllegalBlockSizeException e) {
            LogDelegate.logError(TAG,
                    "Fingerprint Authentication Failed to encrypt the data with the generated key." + e.getMessage());
            switchToPinAuthentication(R.string.fingerprint_enabled);
            return false;
        }
    }

}

/*
 * Provides helpers for the fingerprint lock. getFingerprintStatus picks a user-facing string
 * saying whether fingerprint unlock can be used, or why not. initializeFingerprintKeys replaces
 * the Android Keystore AES key under DEFAULT_KEY_NAME, which FingerprintVerify later loads to
 * initialize its cipher. The keystore and key generator are static fields assigned by
 * initializeFingerprintKeys and read by createKey, so createKey can only run after that
 * initialization.
 */
package com.solrator.identityGuard.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.PreferencesManager;
import com.solrator.identityGuard.mobile.R;
import com.samsung.android.sdk.pass.Spass;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;

public class FingerprintUtil{

    private static final String TAG = "FingerprintUtil";
    public static final String DEFAULT_KEY_NAME = "entrust_key";
    private static final String EMPTY = "";

    private static KeyStore mKeyStore;

    private static KeyGenerator mKeyGenerator;
    private SharedPreferences mSharedPreferences;

    /**
     * Checks run in a fixed order and the first that fails decides the result: API below 23, no
     * fingerprint hardware, PIN lock off, face recognition on, no enrolled fingerprints, then any
     * non-empty stored status. If none fails, the enabled string is returned. Example: a device
     * with hardware and enrolled prints but PIN lock off gets fingerprint_enable_pinlock even if
     * face recognition is also on.
     */
    public static String getFingerprintStatus(Context ctx) {
        String returnString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try{
                FingerprintManager fingerprintManager = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
                // Without standard hardware, a device where Samsung Pass initializes and reports
                // its feature gets the Samsung message. An SDK failure is logged and falls through
                // to the generic no-hardware message.
                if (!fingerprintManager.isHardwareDetected()) {
                    Spass spass = new Spass();
                    try {
                        spass.initialize(ctx);
                        // 0: fingerprint feature of the Samsung Pass SDK
                        if (spass.isFeatureEnabled(0) == true) {
                            return ctx.getString(R.string.fingerprint_disabled_Samsung);
                        }
                    }catch (Exception e) {
                        LogDelegate.logInfo(TAG,"Samsung SDK not supported on this device");
                    }
                   return ctx.getString(R.string.fingerprint_disabled_hardware);
                }
                else if (!PreferencesManager.getInstance(ctx).getPinLockPreference()) {
                    return ctx.getString(R.string.fingerprint_enable_pinlock);
                }
                else if(PreferencesManager.getInstance(ctx).getFaceRecognitionPreference() ){
                    return  ctx.getString(R.string.fingerprint_disabled_facial_recognition);
                }
                else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    return ctx.getString(R.string.fingerprint_enroll_missing);
                }else if(!PreferencesManager.getInstance(ctx).getFingerprintStatusPreference().equals(EMPTY)) {
                    return PreferencesManager.getInstance(ctx).getFingerprintStatusPreference();
                }
            }catch(RuntimeException rt){
                return ctx.getString(R.string.fingerprint_disabled_Samsung);
            }
            returnString = ctx.getString(R.string.fingerprint_enabled);
        }else{
            returnString = ctx.getString(R.string.fingerprint_disabled_OSVersion);
        }
        return returnString;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void initializeFingerprintKeys(Context ctx){
        try{
            LogDelegate.logInfo(TAG,"Reinitialize fingerprint lock");
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before aliases can be queried or deleted.
            mKeyStore.load(null);
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            if (mKeyStore.containsAlias(DEFAULT_KEY_NAME)) {
                    mKeyStore.deleteEntry(DEFAULT_KEY_NAME);
                }
                createKey(DEFAULT_KEY_NAME);
        } catch (KeyStoreException | CertificateException
                | NoSuchAlgorithmException | NoSuchProviderException
                | IOException e) {
            LogDelegate.logError(TAG,"Failed to clear the secret key",e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void createKey(String keyName) {
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // generateKey stores the key in AndroidKeyStore under keyName; the returned key object
            // is not kept.
            mKeyGenerator.init(builder.build());

            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            LogDelegate.logError(TAG, "Failed to create the secret key for fingerprint authentication", e);
        }
    }

}

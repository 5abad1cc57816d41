/*
 * Package-private helpers for offline links. The crypto methods forward unchanged to
 * TransactionCrypto, and detail parsing goes to EncodingUtils.
 * SecureOfflineActivationUrlParams.decryptUsingPassword uses the UTF-8 conversions to turn the
 * password into bytes and the decrypted message into JSON text.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.crypto.android.TransactionCrypto;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers of the offline link handling; the crypto is TransactionCrypto's.
 */
class Utils {

    static byte[] getMacInput(OfflineTransactionUrlParams params) {
        return TransactionCrypto.getMacInput(params);
    }

    static byte[] deriveKeys(byte[] seed, String encryptedMessage) throws IdentityGuardMobileException {
        return TransactionCrypto.deriveKeys(seed, encryptedMessage);
    }

    static byte[] decryptMessage(byte[] key, String encryptedMessage) throws IdentityGuardMobileException {
        return TransactionCrypto.decryptMessage(key, encryptedMessage);
    }

    static TransactionDetail[] parseTransactionDetails(JSONArray details) throws JSONException {
        return EncodingUtils.parseDetails(details);
    }

    static String bytesToString(byte[] bytes) {
        // UTF-8 is required on every Java platform, so this catch only rethrows, as an unchecked
        // error, a case that should not arise.
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null string throws NullPointerException.
     */
    static byte[] stringToBytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Derives, checks and decrypts the offline link message from a shared secret. A caller derives the
 * 32-byte key, checks verifyMac over getMacInput, then calls decryptMessage; each step reads a
 * different part of the key and of the decoded message. Failures give null or false, except bad
 * Base64, which throws.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.util.Base64;

import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.OfflineTransactionUrlParams;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.OTPProvider;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the offline links. The encrypted message is Base64 of salt (16 bytes), IV (16 bytes)
 * and the AES/CBC/PKCS5 ciphertext. The 32-byte key is PBKDF2-HMAC-SHA256(secret, salt, 1000):
 * its first half is the AES key, its second half the HMAC-SHA256 key of the MAC over
 * "version&amp;serial&amp;message" (UTF-8).
 */
public class TransactionCrypto {

    /**
     * Layout of the decoded message: bytes 0-15 are the salt, 16-31 the IV, and the rest the
     * ciphertext; a 64-byte message carries 32 bytes, two AES blocks.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int KEY_HALF = 16;
    private static final int ITERATIONS = 1000;

    public static byte[] deriveKeys(byte[] secret, String encryptedMessage) throws IdentityGuardMobileException {
        byte[] data = decode(encryptedMessage);
        // A null secret or a message too short for salt and IV gives null, not an exception; bad
        // Base64 still throws from decode.
        if (secret == null || data.length < SALT_LENGTH + IV_LENGTH) {
            return null;
        }
        Pbkdf2 kdf = new Pbkdf2();
        kdf.setPrf(new HmacSha256());
        // Only the salt is copied out; 2 * KEY_HALF asks for both 16-byte halves at once.
        return kdf.kdf(secret, Arrays.copyOf(data, SALT_LENGTH), ITERATIONS, 2 * KEY_HALF);
    }

    /**
     * Derives the keys from the HMAC that the identity's third-party token provider computes over
     * the encrypted message.
     */
    public static byte[] deriveKeysWithProvider(Identity identity, OTPProvider provider, String encryptedMessage)
    throws IdentityGuardMobileException {
        String hmac = provider.getHmac(identity, encryptedMessage);
        // The provider's HMAC is Base64, decoded here to serve as the PBKDF2 secret; a null HMAC
        // gives null keys.
        return hmac == null ? null : deriveKeys(decode(hmac), encryptedMessage);
    }

    public static byte[] getMacInput(OfflineTransactionUrlParams params) {
        return getMacInput(params.getVersion(), params.getSerialNumber(), params.getEncryptedMessage());
    }

    public static byte[] getMacInput(String version, String serialNumber, String encryptedMessage) {
        // A null serial number becomes empty, so version 1 and message abc give "1&&abc".
        String input = version + "&" + (serialNumber == null ? "" : serialNumber) + "&" + encryptedMessage;
        try {
            return input.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean verifyMac(byte[] key, byte[] input, byte[] mac) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            // Keys the MAC with bytes 16-31 of the derived key, the half that decryptMessage does
            // not use.
            hmac.init(new SecretKeySpec(key, KEY_HALF, KEY_HALF, "HmacSHA256"));
            return mac != null && MessageDigest.isEqual(hmac.doFinal(input), mac);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * @return the plain message, or null if it cannot be decrypted with the key
     */
    public static byte[] decryptMessage(byte[] key, String encryptedMessage) throws IdentityGuardMobileException {
        byte[] data = decode(encryptedMessage);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES uses bytes 0-15 of the key; the IV is read in place from bytes 16-31 of the
            // message.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, KEY_HALF, "AES"),
                        new IvParameterSpec(data, SALT_LENGTH, IV_LENGTH));
            return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] decode(String base64) throws BadBase64EncodingException {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new BadBase64EncodingException();
        }
    }
}

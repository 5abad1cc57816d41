package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.crypto.android.TransactionCrypto;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "secactivate" launch link: an offline activation (serial number, activation code,
 * registration URL and policy) encrypted and MACed with keys derived from a password that the
 * user is given separately.
 */
public class SecureOfflineActivationUrlParams extends LaunchUrlParams {

    private String encryptedMessage;
    private String mac;
    private String version;

    public void setEncryptedMessage(String encryptedMessage) {
        this.encryptedMessage = encryptedMessage;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Checks the MAC and decrypts the activation with keys derived from the password.
     *
     * @param password the password the user typed
     * @return the activation
     * @throws MacMismatchException if the password is wrong or the link was changed
     * @throws BadBase64EncodingException if the message or MAC is not valid Base64
     * @throws IdentityGuardMobileException if the content cannot be read
     */
    public OfflineActivationUrlParams decryptUsingPassword(String password) throws IdentityGuardMobileException {
        byte[] key = TransactionCrypto.deriveKeys(Utils.stringToBytes(password), encryptedMessage);
        if (key == null) {
            throw new IdentityGuardMobileException("The activation link is too short.");
        }
        byte[] macInput = TransactionCrypto.getMacInput(version, null, encryptedMessage);
        if (!TransactionCrypto.verifyMac(key, macInput, TransactionCrypto.decode(mac))) {
            throw new MacMismatchException();
        }
        byte[] message = TransactionCrypto.decryptMessage(key, encryptedMessage);
        if (message == null) {
            throw new IdentityGuardMobileException("The activation link cannot be decrypted.");
        }
        try {
            return new OfflineActivationUrlParams(new JSONObject(Utils.bytesToString(message)));
        } catch (JSONException e) {
            throw new IdentityGuardMobileException("Malformed JSON in activation message: " + e.getMessage());
        }
    }
}

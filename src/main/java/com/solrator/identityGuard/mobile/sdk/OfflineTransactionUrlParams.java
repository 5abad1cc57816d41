package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.crypto.android.TransactionCrypto;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;

/**
 * A "trans" launch link: an offline transaction encrypted and MACed with keys derived from the
 * seed of the identity with the given serial number (see TransactionCrypto).
 */
public class OfflineTransactionUrlParams extends LaunchUrlParams {

    private String encryptedMessage;
    private String mac;
    private String serialNumber;
    private String version;

    public String getEncryptedMessage() {
        return encryptedMessage;
    }

    public void setEncryptedMessage(String encryptedMessage) {
        this.encryptedMessage = encryptedMessage;
    }

    /**
     * @return the MAC, decoded from its Base64 form in the link
     * @throws BadBase64EncodingException if the MAC is not valid Base64
     */
    public byte[] getMac() throws BadBase64EncodingException {
        return TransactionCrypto.decode(mac);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

package com.solrator.identityGuard.mobile.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The decrypted content of a secure offline activation link:
 * {"sn": serial number, "ac": activation code, "regurl": registration URL, "policy": policy}.
 */
public class OfflineActivationUrlParams {

    private final String serialNumber;
    private final String activationCode;
    private final String registrationUrl;
    private final MobileSecurityPolicy mobileSecurityPolicy;

    OfflineActivationUrlParams(JSONObject message) throws JSONException {
        serialNumber = message.getString("sn");
        activationCode = message.getString("ac");
        registrationUrl = message.optString("regurl", null);
        // MobileSecurityPolicy reads the "policy" key of the message.
        mobileSecurityPolicy = new MobileSecurityPolicy(message.toString());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public MobileSecurityPolicy getMobileSecurityPolicy() {
        return mobileSecurityPolicy;
    }
}

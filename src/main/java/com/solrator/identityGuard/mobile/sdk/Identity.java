package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.ActivationUtils;
import com.solrator.identityGuard.mobile.client.EncodingUtils;
import com.solrator.identityGuard.mobile.crypto.android.TransactionCrypto;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.solrator.identityGuard.softtoken.client.ServerCommunicationUtils;
import com.solrator.identityGuard.softtoken.client.otp.OcraSuite;
import com.solrator.identityGuard.softtoken.client.otp.OneTimePasswordAlgorithm;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an Identity Guard identity object. This object is the repository for all of the information needed to perform cryptographic
 * operations on the Identity Guard server.
 *
 * An application manages a collection of Identity instances to be able to support multiple identities.
 */
public class Identity {

    /**
     * The default TEE provider name.
     */
    public static final String DEFAULT_TEE_PROVIDER = null;

    public static final String LOG_COMPONENT = Identity.class.getName();
    /**
     * The validity period of a time-based token in milliseconds (30 seconds).
     */
    public static final long OTP_VALIDITY_PERIOD = 30000;

    private String identityId;

    private String serialNumber;
    private String deviceId;
    private byte[] seed;

    private String tokenManagerClassName;

    private int otpLength;
    private boolean pinRequired;
    private String registrationCode;
    private boolean registeredForTransactions;
    private boolean registeredForNotifications;

    private String totpTokenId;
    private String ocraTokenId;

    private boolean allowUnsecuredDevice = false;
    private boolean registeredForOnlineTransactions;
    private boolean registeredForOfflineTransactions;
    private boolean allowFaceRecognition;
    private boolean faceRecognitionLicenseAvailable;

    /**
     * Fields not set here keep Java defaults: flags false, otpLength 0, seed null.
     */
    public Identity() {
        totpTokenId = null;
        ocraTokenId = null;
        tokenManagerClassName = null;
    }

    /**
     * Construct an identity from the JSON representation of the same as created by a call to toJSON() on the identity.
     *
     * @param token
     *        The JSON representation of the identity.
     *
     * @throws Exception
     *         if a required value is missing or malformed.
     */
    public Identity(final JSONObject token) throws Exception {

        // These getters throw JSONException when the key is missing, so identityId, serialNumber,
        // the two registration flags, pinRequired and otpLength are required. Key names must stay
        // identical to those written by toJSON.
        setIdentityId(token.getString("identityId"));
        setSerialNumber(token.getString("serialNumber"));

        if (token.has("deviceId")) {
            setDeviceId(token.getString("deviceId"));
        }

        if (token.has("tokenManager")) {
            setTokenManagerClassName(token.getString("tokenManager"));
        }

        if (token.has("seed")) {
            // Must use the decoder that matches the EncodingUtils.encode call in toJSON.
            setSeed(EncodingUtils.decode(token.getString("seed")));
        }

        if (token.has("registrationCode")) {
            setRegistrationCode(token.getString("registrationCode"));
        }

        setRegisteredForTransactions(token.getBoolean("registeredForTransactions"));
        setRegisteredForNotifications(token.getBoolean("registeredForNotifications"));
        setPINRequired(token.getBoolean("pinRequired"));
        // Missing face keys default to false. "Licence" is spelled the same way in toJSON, and the
        // two must keep matching.
        setAllowFaceRecognition(token.optBoolean("allowFaceRecognition", false));
        setFaceLicenseAvailable(token.optBoolean("faceRecognitionLicenceAvailable", false));
        setOTPLength(token.getInt("otpLength"));

        // When these keys are absent, the online and offline flags keep their default false.
        if (token.has("registeredForOnlineTransactions")) {
            setRegisteredForOnlineTransactions(token.getBoolean("registeredForOnlineTransactions"));
        }

        if (token.has("registeredForOfflineTransactions")) {
            setRegisteredForOfflineTransactions(token.getBoolean("registeredForOfflineTransactions"));
        }

        if (token.has("totpId")) {
            setTotpTokenId(token.getString("totpId"));
        }

        if (token.has("ocraId")) {
            setOcraTokenId(token.getString("ocraId"));
        }

        setAllowUnsecuredDevice(token.optBoolean("allowUnsecuredDevice", false));

        // This applies to saved JSON that has a TOTP token id but no token manager name.
        // DEFAULT_TEE_PROVIDER is null, so the class name stays null. getTokenManagerInstance then
        // returns null and the seed-based paths are used.
        if ((getTotpTokenId() != null) && (getTokenManagerClassName() == null)) {
            Log.i(LOG_COMPONENT, "Identity " + getIdentityId()
                                   + " has TEE tokens but no 3rd party manager ... setting pre-3.1.0 path 3rd party manager to "
                                   + DEFAULT_TEE_PROVIDER);

            setTokenManagerClassName(DEFAULT_TEE_PROVIDER);
        }
    }

    /**
     * Generates and returns a random unlock code that consists of 9 digits.
     *
     * @return The unlock code.
     */
    public static String getUnlockChallenge() {
        // The bound gives 0 to 99999999, at most eight digits. Shifting one decimal place and
        // adding the check digit gives up to nine digits. Even the largest result, 999999999, fits
        // in an int.
        int theSequence = ServerCommunicationUtils.nextInt(PlatformDelegate.getRandomGenerator(), 100000000);
        // append a check digit computed over the random sequence
        theSequence = theSequence * 10 + ActivationUtils.computeCheckDigit(theSequence, 8);

        String theValue = Integer.toString(theSequence);

        // Pads with leading zeros so small values keep nine characters. For example, 1234 with
        // check digit 7 becomes 12347, returned as "000012347".
        while (theValue.length() < 9) {
            theValue = "0" + theValue;
        }

        return theValue;
    }

    /**
     * Clear the registration code for the identity.
     *
     * This is used when the identity should no longer be "active" and has been successfully enrolled and added to the Identity Guard
     * server.
     */
    public void clearRegistrationCode() {
        // With no code, getRegistrationCodeOrOTP returns the supplied OTP instead.
        registrationCode = null;
    }

    /**
     * Confirm the unlock code by first performing an OCRA calculation on the supplied challenge and then comparing the OCRA response
     * with the provided value.
     *
     * @param challenge
     *        The challenge value that was passed to the OCRA algorithm.
     * @param response
     *        The value to check against.
     *
     * @return <code>true</code> if the value produced matches the provided supplied confirmation value, <code>false</code> otherwise.
     */
    public boolean confirmUnlockCode(final String challenge, final String response) {
        String calculated;

        try {
            // With a token manager the provider computes the response. Otherwise the response is
            // computed locally from the seed.
            ThirdPartyTokenManager tokenManager = getTokenManagerInstance();

            if (tokenManager != null) {
                calculated = tokenManager.getOTPProvider().generateOcraResponse(this, challenge, null);
            } else {
                // A standard OCRA suite: HMAC-SHA256, an 8-digit HOTP response and a numeric
                // question.
                OcraSuite theSuite = OcraSuite.ocraSuiteFromSpec("OCRA-1:HOTP-SHA256-8:QN08");
                byte[] challengeBytes = EncodingUtils.toChallengeBytes(challenge);
                calculated = OneTimePasswordAlgorithm.generateOCRA(theSuite, getSeed(), challengeBytes, null);
            }
        } catch (Exception anException) {
            Log.e(LOG_COMPONENT, "Could not confirm the unlock code due to an exception", anException);
            anException.printStackTrace();
            return false;
        }

        // A null response never matches.
        return calculated.equals(response);
    }

    /**
     * Get the device ID associated with the identity.
     *
     * @return the device identifier or null
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the identity ID associated with the identity.
     *
     * @return the identity id
     */
    public String getIdentityId() {
        return identityId;
    }

    public String getOTP() throws IdentityGuardMobileException {
        // Passes the current time explicitly, which gives the same code as passing null.
        return getOTP(Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Generate a time based one-time password for the identity at the supplied time.
     *
     * @param theCounterValue
     *        The time in milliseconds at which to generate the One-Time-Password, or null for the current time.
     *
     * @return The newly generated one-time password.
     */
    public String getOTP(final Long theCounterValue) throws IdentityGuardMobileException {
        ThirdPartyTokenManager tokenManager = getTokenManagerInstance();

        // When a token manager exists the provider computes the code, and theCounterValue is not
        // used.
        if (tokenManager != null) {
            return tokenManager.getOTPProvider().getOtp(this);
        } else {
            final long theCounter;

            if (theCounterValue == null) {
                theCounter = System.currentTimeMillis();
            } else {
                theCounter = theCounterValue;
            }

            // Milliseconds are divided into 30-second steps. For example, 95000 ms gives step 3,
            // so every time from 90000 to 119999 yields the same code.
            return OneTimePasswordAlgorithm.generateOTP("HmacSHA256", getSeed(), theCounter / Identity.OTP_VALIDITY_PERIOD, getOTPLength());
        }
    }

    /**
     * Get the length of the one-time passwords that should be generated by the identity.
     *
     * @return the length of the one time password
     */
    public int getOTPLength() {
        return otpLength;
    }

    /**
     * Get the transaction service id for the OCRA suite assigned to the identity.
     *
     * @return The OCRA service id.
     */
    public String getOcraTokenId() {
        return ocraTokenId;
    }

    /**
     * Parse, decrypt, and validate the offline transaction message and construct a Transaction object. If the transaction is protected
     * by a 3rd party token manager, it will go through that token manager to derive the key used to decrypt the transaction.
     *
     * @param context the application context
     * @param urlParams the parsed, but not yet authenticated and decrypted, contents of the scanned URL
     *
     * @return the Transaction, or null if it is for a different identity, or throws an exception
     *
     * @throws IdentityGuardMobileException either if the transaction cannot be parsed because something went wrong with the
     *         server's construction of the URL or if the TransactionMessage JSON is malformed
     * @throws MacMismatchException if the MAC does not match the MAC in the URL's parameter
     */
    public Transaction getOfflineTransactionFromUrlParams(final Context context, final OfflineTransactionUrlParams urlParams)
    throws IdentityGuardMobileException {
        boolean identitySerialNumberMatches = false;
        Transaction ret = null;
        String targetIdentitySerialNumber = urlParams.getSerialNumber();
        String identitySerialNumber = getSerialNumber();

        // Dashes are ignored on both sides, so "1234-5678" matches "12345678".
        targetIdentitySerialNumber = targetIdentitySerialNumber.replace("-", "");
        identitySerialNumber = identitySerialNumber.replace("-", "");
        identitySerialNumberMatches = targetIdentitySerialNumber.equals(identitySerialNumber);

        // A different serial number returns null rather than throwing. This lets a caller tell
        // "not this identity" from a failed check.
        if (identitySerialNumberMatches) {
            // Created early, but returned only once every check passes. Any exception below
            // discards it.
            ret = new Transaction();
            byte[] key = null;

            // First verify the HMAC over the encrypted data.
            ThirdPartyTokenManager tokenManager = getTokenManagerInstance();
            if (tokenManager != null) {
                key = TransactionCrypto.deriveKeysWithProvider(this, tokenManager.getOTPProvider(), urlParams.getEncryptedMessage());
            }
            else {
                key = TransactionCrypto.deriveKeys(getSeed(), urlParams.getEncryptedMessage());
            }

            if (key == null) {
                throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
            }

            byte[] inputBytes = Utils.getMacInput(urlParams);
            byte[] targetMAC = urlParams.getMac();

            // The MAC is checked over the still-encrypted message. Decryption therefore never runs
            // on data that failed authentication.
            boolean macsMatch = TransactionCrypto.verifyMac(key, inputBytes, targetMAC);

            if (!macsMatch)
            {
                throw new MacMismatchException();
            }

            // Then decrypt the message in the encrypted portion of the URL.
            byte[] decryptedMessage = Utils.decryptMessage(key, urlParams.getEncryptedMessage());
            String messageJSON = null;

            if (decryptedMessage == null) {
                throw new IdentityGuardMobileException(
                    "The scanned transaction is protected by an identity that does not exist on this device.");
            }

            // Then turn the decrypted message bytes into a JSON string.
            messageJSON = Utils.bytesToString(decryptedMessage);

            try {
                final JSONObject transactionMessageJson = new JSONObject(messageJSON);
                // "s" is optional, and optString gives "" when it is absent. "t" and "d" are
                // required, and a missing one throws JSONException, which is rethrown below.
                final String summary = transactionMessageJson.optString("s");
                final String id = transactionMessageJson.getString("t");
                final JSONArray detailsJsonArray = transactionMessageJson.getJSONArray("d");
                final TransactionDetail[] detailsArray = Utils.parseTransactionDetails(detailsJsonArray);
                // The date records when this device parsed the message; nothing in the message
                // sets it.
                final Date date = new Date();

                ret.setDate(date);
                ret.setDetails(detailsArray);
                ret.setSummary(summary);
                ret.setTransactionId(id);
                ret.setTransactionMode(TransactionMode.OFFLINE);
                ret.setIdentityId(getIdentityId());
            } catch (JSONException jsonException) {
                throw new IdentityGuardMobileException("Malformed JSON in transaction message.\n" + jsonException.getMessage());
            }
        }

        return ret;
    }

    /**
     * Parse, decrypt, and validate the offline transaction message and construct a Transaction object. If the transaction is protected
     * by a 3rd party token manager, it will not work, since a Context object is needed to get the token provider out of the secure
     * storage.
     *
     * @param urlParams the parsed, but not yet authenticated and decrypted, contents of the scanned URL
     * @return the Transaction, or null if it is for a different identity, or throws an exception
     * @throws IdentityGuardMobileException if the identity has no seed, the keys cannot be derived, the message cannot be decrypted
     *         or the TransactionMessage JSON is malformed
     */
    public Transaction getOfflineTransactionFromUrlParams(final OfflineTransactionUrlParams urlParams) throws IdentityGuardMobileException {
        boolean identitySerialNumberMatches = false;
        Transaction ret = null;
        String targetIdentitySerialNumber = urlParams.getSerialNumber();
        String identitySerialNumber = getSerialNumber();

        targetIdentitySerialNumber = targetIdentitySerialNumber.replace("-", "");
        identitySerialNumber = identitySerialNumber.replace("-", "");
        identitySerialNumberMatches = targetIdentitySerialNumber.equals(identitySerialNumber);

        if (identitySerialNumberMatches) {
            ret = new Transaction();
            byte[] key = null;

            // First verify the HMAC over the encrypted data.
            if (getSeed() == null) {
                throw new IdentityGuardMobileException(
                        "Must pass Context when getting an offline transaction for tokens stored in the secure storage.");
            } else {
                key = Utils.deriveKeys(getSeed(), urlParams.getEncryptedMessage());
            }

            if (key == null) {
                throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
            }

            byte[] inputBytes = TransactionCrypto.getMacInput(urlParams);
            byte[] targetMAC = urlParams.getMac();

            // The MAC must match before the decrypt step, as in the Context overload.
            boolean macsMatch = TransactionCrypto.verifyMac(key, inputBytes, targetMAC);

            if (!macsMatch) {
                throw new MacMismatchException();
            }

            // Then decrypt the message in the encrypted portion of the URL.
            byte[] decryptedMessage = TransactionCrypto.decryptMessage(key, urlParams.getEncryptedMessage());
            String messageJSON = null;

            if (decryptedMessage == null) {
                throw new IdentityGuardMobileException(
                        "The scanned transaction is protected by an identity that does not exist on this device.");
            }

            // Then turn the decrypted message bytes into a JSON string.
            messageJSON = Utils.bytesToString(decryptedMessage);

            try {
                final JSONObject transactionMessageJson = new JSONObject(messageJSON);
                final String summary = transactionMessageJson.optString("s");
                final String id = transactionMessageJson.getString("t");
                final JSONArray detailsJsonArray = transactionMessageJson.getJSONArray("d");
                final TransactionDetail[] detailsArray = Utils.parseTransactionDetails(detailsJsonArray);
                final Date date = new Date();

                ret.setDate(date);
                ret.setDetails(detailsArray);
                ret.setSummary(summary);
                ret.setTransactionId(id);
                ret.setTransactionMode(TransactionMode.OFFLINE);
                ret.setIdentityId(getIdentityId());
            } catch (JSONException jsonException) {
                throw new IdentityGuardMobileException("Malformed JSON in transaction message: " + jsonException.getMessage());
            }
        }

        return ret;
    }

    /**
     * Get the registration code of the identity.
     *
     * @return The registration code, or null if none is set.
     */
    public String getRegistrationCode() {
        return registrationCode;
    }

    /**
     * Get the current active registration code or supplied alternative.
     *
     * @param otpIfNoRegCode
     *        The alternative code to return if the identity has no registration code.
     *
     * @return
     *        The registration code if present else the supplied parameter. The supplied parameter should be the OTP that holds the desired
     *        token code if there is no registration code.
     */
    public String getRegistrationCodeOrOTP(final String otpIfNoRegCode) {
        return (registrationCode != null) ? registrationCode : otpIfNoRegCode;
    }

    /**
     * Get the seed for the identity.
     *
     * @return the seed to associated with the identity
     */
    public byte[] getSeed() {
        return seed;
    }

    /**
     * Get the serial number associated with the identity.
     *
     * @return the serial number associated with the identity
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Get the token manager class name, <b>if</b> this identity is hosted by a 3rd party token manager.
     *
     * @return the class name, or null if the identity is not hosted by a 3rd party token manager
     */
    public String getTokenManagerClassName() {
        return tokenManagerClassName;
    }

    /**
     * Get the 3rd party token manager instance for the identity.
     *
     * @return the token manager, or null if the identity has no token manager class name
     *
     * @throws IdentityGuardMobileException if the provider cannot be instantiated for the type of the identity
     */
    public ThirdPartyTokenManager getTokenManagerInstance() throws IdentityGuardMobileException {
        // A null name returns null. Callers take that as "use the seed" rather than as an error.
        if (tokenManagerClassName != null) {
            return ThirdPartyTokenManagerFactory.getProvider(tokenManagerClassName);
        } else {
            return null;
        }
    }

    /**
     * Get the transaction service id for the TOTP suite assigned to the identity.
     *
     * @return the service id as registered at the Identity Guard server.
     */
    public String getTotpTokenId() {
        return totpTokenId;
    }

    /**
     * Indicates whether the security policy permits use of identities.
     *
     * @return true if this app can use its identities, false if the security policy prohibits activation of additional identities or
     * further use of existing ones
     */
    public boolean isActivationOrUsageAllowed() {
        return MobileSecurityPolicy.permitsUsage(allowUnsecuredDevice);
    }

    // Needed for JSON flattening
    public boolean isAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    // Needed for JSON flattening
    public boolean isFaceRecognitionLicenseAvailable() {
        return faceRecognitionLicenseAvailable;
    }

    // Needed for JSON flattening
    public boolean isFaceRecognitionPolicyAllowed() {
        return allowFaceRecognition;
    }

    public boolean isNotRegisteredForAnyTransactions() {
        // True only when the general, online and offline transaction flags are all false.
        return !registeredForTransactions && !registeredForOnlineTransactions && !registeredForOfflineTransactions;
    }

    /**
     * Indicates whether PIN is required for the identity.
     *
     * @return true if PIN is required, false if PIN is not required
     */
    public boolean isPINRequired() {
        return pinRequired;
    }

    /**
     * Indicates whether notifications have been registered for an identity.
     *
     * @return true if notifications have been registered, false notifications have not been registered
     */
    public boolean isRegisteredForNotifications() {
        return registeredForNotifications;
    }

    // Needed for JSON flattening
    public boolean isRegisteredForOfflineTransactions() {
        return registeredForOfflineTransactions;
    }

    // Needed for JSON flattening
    public boolean isRegisteredForOnlineTransactions() {
        return registeredForOnlineTransactions;
    }

    /**
     * Indicates whether transactions have been registered for an identity.
     *
     * @return true if transactions have been registered, false transactions have not been registered
     */
    public boolean isRegisteredForTransactions() {
        return registeredForTransactions;
    }

    public void setAllowFaceRecognition(final boolean allowIt) {
        allowFaceRecognition = allowIt;
    }

    // Needed for JSON flattening
    public void setAllowUnsecuredDevice(final boolean allowIt) {
        allowUnsecuredDevice = allowIt;
    }

    /**
     * Set the device ID associated with the identity.
     *
     * @param theDeviceId the value of the device identifier
     */
    public void setDeviceId(final String theDeviceId) {
        deviceId = theDeviceId;
    }

    // Needed for JSON flattening
    public void setFaceLicenseAvailable(final boolean isAvailable) {
        faceRecognitionLicenseAvailable = isAvailable;
    }

    /**
     * Set the identity ID for the identity.
     *
     * @param theIdentityId the identity ID for the identity
     */
    public void setIdentityId(final String theIdentityId) {
        identityId = theIdentityId;
    }

    /**
     * Set the unsecured device and Face Recognition properties from the policy. A null policy leaves them unchanged.
     *
     * @param policy the policy with the security properties of this app
     *
     */
    public void setMobilePolicy(MobileSecurityPolicy policy) {
        if (policy != null) {
            allowUnsecuredDevice = policy.isUnsecuredAllowed();
            allowFaceRecognition = policy.isFaceRecognitionAllowed();
        }
    }

    /**
     * Set the One Time Password length for the identity.
     *
     * @param theOTPLength the length of the one time password.
     */
    public void setOTPLength(final int theOTPLength) {
        otpLength = theOTPLength;
    }

    public void setOcraTokenId(final String id) {
        ocraTokenId = id;
    }

    /**
     * Set the flag indicating whether the identities one time password requires a PIN to be entered before it can be used.
     *
     * @param isPINRequired
     *        PIN is required if <code>true</code>, otherwise <code>false</code>.
     */
    public void setPINRequired(final boolean isPINRequired) {
        pinRequired = isPINRequired;
    }

    /**
     * Set the flag indicating whether the identity has registered for notifications
     *
     * @param theNotifications
     *        did registration for notifications complete successfully
     */
    public void setRegisteredForNotifications(final boolean theNotifications) {
        registeredForNotifications = theNotifications;
    }

    // Needed for JSON flattening
    public void setRegisteredForOfflineTransactions(final boolean theTransactions) {
        registeredForOfflineTransactions = theTransactions;
    }

    // Needed for JSON flattening
    public void setRegisteredForOnlineTransactions(final boolean theTransactions) {
        registeredForOnlineTransactions = theTransactions;
    }

    /**
     * Set the flag indicating whether the identity has registered for transactions
     *
     * @param theTransactions
     *        did registration for transactions complete successfully
     */
    public void setRegisteredForTransactions(final boolean theTransactions) {
        registeredForTransactions = theTransactions;
    }

    /**
     * Set the registration code for the identity, this indicates that the identity has not been registered with the Identity
     * Guard appliance.
     *
     * @param theRegistrationCode
     *        The (alpha-numeric) registration code assigned to the identity.
     */
    public void setRegistrationCode(final String theRegistrationCode) {
        registrationCode = theRegistrationCode;
    }

    /**
     * Sets the seed for the identity.
     *
     * @param theSeed
     *        The seed value associated with the identity.
     */
    public void setSeed(final byte[] theSeed) {
        // Zeroes the previous seed array in place before replacing it. Any caller still holding
        // that array sees only zeros. Passing in the array already held wipes the new seed as
        // well.
        if (seed != null) {
            Arrays.fill(seed, (byte) 0);
        }

        seed = theSeed;
    }

    /**
     * Set the serial number of the identity.
     *
     * @param theSerialNumber
     *        The serial number of the identity.
     */
    public void setSerialNumber(final String theSerialNumber) {
        serialNumber = theSerialNumber;
    }

    /**
     * Set the class name of the third-party token manager class that manages this identity.
     *
     * @param theTokenManagerClassName the class name of the token manager, or null to indicate that the identity is not hosted by a
     *        3rd party token manager
     */
    public void setTokenManagerClassName(final String theTokenManagerClassName) {
        tokenManagerClassName = theTokenManagerClassName;
    }

    /**
     * Set the transaction service id for the TOTP suite assigned to the identity.
     *
     * @param id
     *        The service id as registered at the Identity Guard server.
     */
    public void setTotpTokenId(final String id) {
        totpTokenId = id;
    }

    /**
     * Create a JSON object containing the required elements needed to restore the Identity</br> after an application restart or
     * upgrade to the application.
     *
     * @return A JSON representation of the identity that can be persisted.
     *
     * @throws Exception
     *         if the JSON representation cannot be built
     */
    public JSONObject toJSON() throws Exception {
        // Mirror of the JSON constructor. Null fields are omitted, and the constructor treats
        // absent optional keys as unset.
        final JSONObject json = new JSONObject();

        json.put("identityId", getIdentityId());
        json.put("serialNumber", getSerialNumber());

        if (getDeviceId() != null) {
            json.put("deviceId", getDeviceId());
        }

        if (getTokenManagerClassName() != null) {
            json.put("tokenManager", getTokenManagerClassName());
        }

        if (getSeed() != null) {
            // The encoding here must round-trip through EncodingUtils.decode in the JSON
            // constructor.
            json.put("seed", EncodingUtils.encode(getSeed(), false, 75));
        }

        if (getRegistrationCode() != null) {
            json.put("registrationCode", getRegistrationCode());
        }

        json.put("registeredForTransactions", isRegisteredForTransactions());
        json.put("registeredForNotifications", isRegisteredForNotifications());
        json.put("pinRequired", isPINRequired());
        json.put("allowFaceRecognition", isFaceRecognitionPolicyAllowed());
        json.put("faceRecognitionLicenceAvailable", isFaceRecognitionLicenseAvailable());
        json.put("otpLength", getOTPLength());
        json.put("registeredForOnlineTransactions", isRegisteredForOnlineTransactions());
        json.put("registeredForOfflineTransactions", isRegisteredForOfflineTransactions());
        json.put("allowUnsecuredDevice", isAllowUnsecuredDevice());

        if (getTotpTokenId() != null) {
            json.put("totpId", getTotpTokenId());
        }

        if (getOcraTokenId() != null) {
            json.put("ocraId", getOcraTokenId());
        }

        return json;
    }
}

package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.crypto.Base64Codec;

import java.security.InvalidParameterException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities to encode and decode certain classes into Strings.
 * 
 * @see #decodeIdentity(String)
 * @see #encodeIdentity(Identity)
 * 
 */
public class EncodingUtils {
    private EncodingUtils() {}

    /**
     * Parse a single transaction detail from a JSONObject.
     * 
     * @param jobjDetail JSONObject to be parsed.
     * @return A new TransactionDetail object.
     * @throws JSONException if there are parsing errors.
     */
    private static TransactionDetail parseDetail(JSONObject jobjDetail) throws JSONException {
        // Both "detail" and "value" are required; a missing key throws JSONException.
        TransactionDetail detail = new TransactionDetail();
        detail.setDetail(jobjDetail.getString("detail"));
        detail.setValue(jobjDetail.getString("value"));
        return detail;
    }

    /**
     * Encode a list of TransactionDetails into a single JSONArray.
     * 
     * @param details List of TransactionDetails to be encoded into a single JSONArray.
     * @return A JSONArray containing multiple TransactionDetails
     * @throws JSONException if there are encoding errors.
     */
    private static JSONArray encodeDetails(TransactionDetail[] details) throws JSONException {
        JSONArray ret = new JSONArray();
        // A null array encodes as an empty JSONArray, which parseDetails reads back as an empty
        // array, not null.
        if (details != null) {
            for (int i = 0; i < details.length; i++) {
                ret.put(encodeDetail(details[i]));
            }
        }
        return ret;
    }

    /**
     * Encode a single TransactionDetail into a single JSONObject.
     * 
     * @param detail TransactionDetail to encode into a single JSONObject.
     * @return A JSONObject containing a single encoded TransactionDetail.
     * @throws JSONException if there are encoding errors.
     */
    private static JSONObject encodeDetail(TransactionDetail detail) throws JSONException {
        JSONObject jobjDetail = new JSONObject();
        jobjDetail.put("detail", detail.getDetail());
        jobjDetail.put("value", detail.getValue());
        return jobjDetail;
    }

    /**
     * Parse array of TransactionDetails from a JSONArray.
     * 
     * @param jarrayDetail JSONArray to be parsed.
     * @return A set of TransactionDetails.
     * @throws JSONException if there are parsing errors.
     */
    static TransactionDetail[] parseDetails(JSONArray jarrayDetail) throws JSONException {
        TransactionDetail[] details;
        // Never returns null: a null input gives a zero-length array.
        if (jarrayDetail == null) {
            details = new TransactionDetail[0];
        } else {
            details = new TransactionDetail[jarrayDetail.length()];
            for (int i = 0; i < jarrayDetail.length(); i++) {
                // Each element must be a JSON object; any other element throws ClassCastException,
                // which is not a JSONException.
                details[i] = parseDetail((JSONObject) jarrayDetail.get(i));
            }
        }
        return details;
    }

    /**
     * Decode a Base64 String to a byte array.
     * 
     * @param base64 Base64 string to be decoded to binary.
     * @return The decoding binary data of the string.
     */
    public static byte[] base64Decode(String base64) {
        return Base64Codec.decode(base64);
    }

    /**
     * Encode an array of bytes to Base64.
     * 
     * @param binary Binary to be encoded into Base64.
     * @return Base64 string.
     */
    public static String base64Encode(byte[] binary) {
        return Base64Codec.encode(binary, false, 0);
    }

    /**
     * Given a String of JSON-encoded data, does its best to convert it to an Identity.
     * 
     * @param encodedIdentity JSON-encoded String that is expected to represent a single Identity.
     * @return Decoded Identity.
     */
    public static Identity decodeIdentity(String encodedIdentity) throws IllegalArgumentException {
        // Attempt to decode the string into an Identity.
        JSONObject jobjIdentity;

        // Malformed JSON throws IllegalArgumentException here; well-formed JSON with a missing or
        // mistyped required field throws InvalidParameterException below.
        // InvalidParameterException extends IllegalArgumentException, so one catch covers both.
        try {
            jobjIdentity = new JSONObject(encodedIdentity);
        } catch (JSONException e) {
            throw new IllegalArgumentException("The given string is not a valid encoded identity");
        }

        // Successfully parsed the JSON!
        try {
            Identity identity = new Identity();
            // Required keys: identityId, serialNumber, seed, registeredForTransactions,
            // pinRequired and otpLength. The others are optional and default as shown.
            identity.setIdentityId(jobjIdentity.getString("identityId"));
            identity.setSerialNumber(jobjIdentity.getString("serialNumber"));

            if (jobjIdentity.has("deviceId")) {
                identity.setDeviceId(jobjIdentity.getString("deviceId"));
            }

            identity.setSeed(Base64Codec.decode(jobjIdentity.getString("seed")));

            if (jobjIdentity.has("registrationCode")) {
                identity.setRegistrationCode(jobjIdentity.getString("registrationCode"));
            }

            identity.setRegisteredForTransactions(jobjIdentity.getBoolean("registeredForTransactions"));

            if (jobjIdentity.has("registeredForNotifications")) {
                identity.setRegisteredForNotifications(jobjIdentity.getBoolean("registeredForNotifications"));
            } else {
                identity.setRegisteredForNotifications(false);
            }

            identity.setPINRequired(jobjIdentity.getBoolean("pinRequired"));

            identity.setAllowFaceRecognition(jobjIdentity.optBoolean("allowFaceRecognition", false));
            // The key spelling "Licence" must match encodeIdentity exactly, or stored identities
            // lose this flag on reload, since it defaults to false.
            identity.setFaceLicenseAvailable(jobjIdentity.optBoolean("faceRecognitionLicenceAvailable", false));

            identity.setOTPLength(jobjIdentity.getInt("otpLength"));

            // When absent, the setter is not called, so the Identity keeps its own initial value
            // for this flag.
            if (jobjIdentity.has("registeredForOnlineTransactions")) {
                identity.setRegisteredForOnlineTransactions(jobjIdentity.getBoolean("registeredForOnlineTransactions"));
            }
            if (jobjIdentity.has("registeredForOfflineTransactions")) {
                identity.setRegisteredForOfflineTransactions(jobjIdentity.getBoolean("registeredForOfflineTransactions"));
            }
            identity.setAllowUnsecuredDevice(jobjIdentity.optBoolean("allowUnsecuredDevice", false));

            return identity;
        } catch (JSONException e) {
            throw new InvalidParameterException("Failed to decode a JSON parameter: " + e.getMessage());
        }
    }

    /**
     * Given a String of JSON-encoded data, does its best to convert it to a single Transaction.
     * 
     * @param encodedTransaction JSON-encoded String that is expected to represent a single Transaction.
     * @return Decoded Transaction.
     */
    public static Transaction decodeTransaction(String encodedTransaction) throws IllegalArgumentException {

        // Attempt to decode the string into a Transaction.
        try {
            // All four keys are required; any missing or mistyped one becomes
            // IllegalArgumentException. Because "details" is read with getJSONArray, parseDetails
            // never receives null from here.
            JSONObject jobjTransaction = new JSONObject(encodedTransaction);

            Transaction transaction = new Transaction();
            transaction.setIdentityId(jobjTransaction.getString("id"));
            transaction.setTransactionId(jobjTransaction.getString("txnid"));
            // "date" holds milliseconds since the epoch, as written by encodeTransaction via
            // getTime().
            transaction.setDate(new Date(jobjTransaction.getLong("date")));
            transaction.setDetails(parseDetails(jobjTransaction.getJSONArray("details")));

            return transaction;

        } catch (JSONException e) {
            throw new IllegalArgumentException("The given string is not a valid encoded transaction");
        }
    }

    /**
     * Encodes a single Identity into an easily storable String.
     * 
     * @param identity The Identity to encode into a String.
     * @return JSON-encoded String representing the full Identity.
     */
    public static String encodeIdentity(Identity identity) {
        JSONObject jobjIdentity = new JSONObject();

        try {
            // Key names must stay in step with decodeIdentity. deviceId and registrationCode are
            // omitted when null, and decoding then leaves them unset.
            jobjIdentity.put("identityId", identity.getIdentityId());
            jobjIdentity.put("serialNumber", identity.getSerialNumber());
            if (identity.getDeviceId() != null) {
                jobjIdentity.put("deviceId", identity.getDeviceId());
            }
            jobjIdentity.put("seed", Base64Codec.encode(identity.getSeed(), false, 75));
            if (identity.getRegistrationCode() != null) {
                jobjIdentity.put("registrationCode", identity.getRegistrationCode());
            }
            jobjIdentity.put("registeredForTransactions", identity.isRegisteredForTransactions());
            jobjIdentity.put("registeredForNotifications", identity.isRegisteredForNotifications());
            jobjIdentity.put("pinRequired", identity.isPINRequired());
            jobjIdentity.put("allowFaceRecognition", identity.isFaceRecognitionPolicyAllowed());
            jobjIdentity.put("faceRecognitionLicenceAvailable", identity.isFaceRecognitionLicenseAvailable());
            jobjIdentity.put("otpLength", identity.getOTPLength());
            jobjIdentity.put("registeredForOnlineTransactions", identity.isRegisteredForOnlineTransactions());
            jobjIdentity.put("registeredForOfflineTransactions", identity.isRegisteredForOfflineTransactions());
            jobjIdentity.put("allowUnsecuredDevice", identity.isAllowUnsecuredDevice());
        } catch (JSONException e) {
            // Wrapped as unchecked so callers need not handle JSONException.
            throw new RuntimeException("Unexpected exception when encoding: " + e.toString());
        }

        return jobjIdentity.toString();
    }

    /**
     * Encodes a single Transaction into an easily storable String.
     * <p>
     * Throws a RuntimeException if the JSONObject cannot be created.
     * 
     * @param txn The Transaction to encode into a String.
     * @return JSON-encoded String representing the full Transaction.
     */
    public static String encodeTransaction(Transaction txn) {
        JSONObject jobjTransaction = new JSONObject();

        try {
            jobjTransaction.put("id", txn.getIdentityId());
            jobjTransaction.put("txnid", txn.getTransactionId());
            // txn.getDate() must be non-null here.
            jobjTransaction.put("date", txn.getDate().getTime());
            jobjTransaction.put("details", encodeDetails(txn.getDetails()));
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected exception when encoding: " + e.toString());
        }

        return jobjTransaction.toString();
    }
}

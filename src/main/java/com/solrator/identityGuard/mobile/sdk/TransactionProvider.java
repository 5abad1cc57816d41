package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobile.client.TokenCodeGenerator;
import com.solrator.identityGuard.mobile.sdk.exception.ActivationCodeExpiredException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.TrustedEnvironmentNotSupportedException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.OTPProvider;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.SoftTokenType;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenLicenseProvider;
import com.solrator.identityGuard.softtoken.client.otp.OcraSuite;
import com.solrator.identityGuard.softtoken.client.otp.OneTimePasswordAlgorithm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with the transaction server.
 */
public class TransactionProvider extends IdentityProvider {

    public static final String PROTOCOL_CMD = "cmd";

    public static final String PROTOCOL_DEVICEID = "deviceid";

    public static final String PROTOCOL_INSTANCEID = "instanceid";

    public static final String PROTOCOL_AUTHTOKEN = "authtoken";

    public static final String PROTOCOL_USERID = "userid";

    public static final String PROTOCOL_TYPE = "type";

    public static final String PROTOCOL_VERSION = "version";

    public static final String PROTOCOL_APPID = "appid";

    public static final String PROTOCOL_TRANSACTIONINFO = "transactioninfo";

    public static final String PROTOCOL_TRANSACTION_MODE = "transactionmode";
    
    public static final String PROTOCOL_TYPE_TOKEN = "TOKEN";

    public static final String PROTOCOL_SERIALNUMBER = "serialnumber";

    public static final String PROTOCOL_STATUS = "status";

    public static final String PROTOCOL_STATUS_OK = "OK";

    public static final String PROTOCOL_STATUS_UNAUTHORIZED = "UNAUTHORIZED";

    public static final String PROTOCOL_STATUS_INVALID_TRANS = "INVALID_TRANSACTION";

    public static final String PROTOCOL_STATUS_INVALID_COMMAND = "INVALID_COMMAND";

    public static final String PROTOCOL_STATUS_UNSUPPORTED_VERSION = "UNSUPPORTED_VERSION";

    public static final String PROTOCOL_STATUS_ACTIVATION_CODE_EXPIRED = "ACTCODE_EXPIRED";

    public static final String PROTOCOL_STATUS_UNSECURED_DEVICE = "UnsecuredDevice";

    public static final String PROTOCOL_NOTIFY_ENABLED = "notifyenabled";

    public static final String PROTOCOL_SUPPORTS_TRANSACTIONS = "supportstransactions";

    public static final String PROTOCOL_SUPPORTS_ONLINE = "supportsonline";

    public static final String PROTOCOL_SUPPORTS_OFFLINE = "supportsoffline";

    public static final String PROTOCOL_PLATFORM = "platform";

    public static final String PROTOCOL_APIVERSION = "apiversion";

    public static final String PROTOCOL_APIVERSIONS_SUPPORTED = "apiversions";

    public static final String PROTOCOL_TXNID = "txnid";

    public static final String PROTOCOL_OTP = "otp";
    
    public static final String PROTOCOL_OCRA = "ocra";

    public static final String PROTOCOL_ACTIVATION_CODE = "activationcode";

    public static final String PROTOCOL_GET_TIME = "gettime";

    public static final String PROTOCOL_TIME = "time";

    public static final String PROTOCOL_REGCODE = "regcode";

    public static final String PROTOCOL_REGPWD = "regpw";

    public static final String PROTOCOL_RESPONSE = "response";

    public static final String PROTOCOL_APPNAME = "appname";
    
    public static final String PROTOCOL_SUMMARY = "summary";
    
    /**
     * Polls the server for the id of a pending transaction.
     */
    public static final String CMD_POLL = "poll";
    
    /**
     * Fetches details of a transaction by a given device ID with an
     * authentication token derived from the transaction id.
     */
    public static final String CMD_FETCH = "fetch";
    
    /**
     * Authenticates a transaction with the given device ID, the transaction
     * status and the response.
     */
    public static final String CMD_AUTHENTICATE = "authenticate";
    
    /**
     * Begins the process of changing notification status for the credential.
     */
    public static final String CMD_CHANGE_NOTIFY_BEGIN = "changenotifybegin";

    /**
     * Ends the process of changing notification status for the credential.
     */
    public static final String CMD_CHANGE_NOTIFY_END = "changenotifyend";
    
    /**
     * Begins enrollment against transaction server using device id.
     */
    public static final String CMD_ENROLL = "enroll";

    /**
     * Begins enrollment against transaction server using registration password
     * and serial number.
     */
    public static final String CMD_ENROLL_BEGIN = "enrollbegin";
         
    public static final String PROTOCOL_APP_SCHEME = "appscheme";

    // Keys of the license keys response which tell if a token holds a Zaldedor license or not
    public static final String JSON_RESPONSE_ZALDEDOR_LICENSED = "success";
    public static final String JSON_RESPONSE_lICENSE_ERROR = "error";
    public static final String JSON_RESPONSE_SERIALNUMBER = "serialNumber";

    
    public static final String PROTOCOL_TEE = "tee";
    public static final String PROTOCOL_TEE_LICENSED = "teelicensed";    
    
    private Context context;
    private String serverUrl;
    private ThirdPartyTokenManager tokenManager = null;

    public static final String CMD_GET_LICENSE_KEYS = "getlicensekeys";
    
    public static final String JSON_FACE_RESULT = "result";

    private static final String logTag = TransactionProvider.class.getName();

    /*
     * Static map which relates transaction component URL with known supported API
     * levels.
     */
    private static HashMap apiVersionCache = new HashMap();

    /**
     * Static, so concurrent time checks on different instances overwrite each other's message.
     */
    private static String timeSyncErrorMessage;

    /**
     * Without a context, tokenManager stays null, so all TEE paths are skipped, and a policy
     * requiring the TEE is rejected.
     */
    public TransactionProvider(String serverUrl) {
        this.serverUrl = serverUrl;
        this.context = null;
    }
    
    public TransactionProvider(Context context, String serverUrl) throws IdentityGuardMobileException {
        this.serverUrl = serverUrl;
        setContext(context);
    }    
       

    /**
     * Gets the time from the server.
     * @return time from the server
     * @throws IdentityGuardMobileException throws if time can't be got.
     */
    public Date getServerTime(CommCallback callback) throws IdentityGuardMobileException {
        String apiVersion = getApiVersion();
        // Version 4 or higher is required for gettime, and this is checked before any request is
        // built.
        SdkHelpers.checkMinApiVersion(apiVersion, 4);

        Hashtable params = SdkHelpers.createTransactionParams(
                TransactionProvider.PROTOCOL_GET_TIME,
                new String[] { TransactionProvider.PROTOCOL_APIVERSION,
                        apiVersion }, new String[]{TransactionProvider.PROTOCOL_TYPE, TransactionProvider.PROTOCOL_TYPE_TOKEN});

        CommResult result = SdkHelpers.postRequest(callback, getPollUrl(), params);
        Date serverTime = null;
        try {
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);
            String status = jsonData.getString(PROTOCOL_STATUS);

            if (SdkHelpers.isStatusOk(status)) {
                long serverTimeSeconds = jsonData.getLong(PROTOCOL_TIME);
                // The server reports seconds, converted to milliseconds. For example, 1000 becomes
                // 1,000,000 ms.
                serverTime = new Date(serverTimeSeconds * 1000);
            } else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {
                // The retry uses a default of 4 and overwrites the apiversion entry in the same
                // parameter table.
                String bestCommonApiVersion = findHighestCommonApiVersion(jsonData, 4);
                SdkHelpers.putTransactionParams(params,
                        new String[][] { { PROTOCOL_APIVERSION, bestCommonApiVersion } });
                
                //Try the time request with the help of the Highest Common API version
                jsonData = SdkHelpers.getJSONData(SdkHelpers.postRequest(callback, getPollUrl(), params), true);
                status = jsonData.getString(PROTOCOL_STATUS);
                if (SdkHelpers.isStatusOk(status)) {
                    long serverTimeSeconds = jsonData.getLong(PROTOCOL_TIME);
                    serverTime = new Date(serverTimeSeconds * 1000);
                } else {//If with Highest Common API version also, could not get time from the Server, Throw Exception
                    throw new IdentityGuardMobileException();
                }
            } else {
                PlatformDelegate.logError(logTag,
                        "Error requesting get-time: " + status);
            }
        } catch (Exception e) {
            PlatformDelegate.logError(logTag, "Error decoding response for gettime request.", e);
            throw new IdentityGuardMobileException(
                    "Error retrieving server time." + e.getMessage());
        }      
        return serverTime;
    }

    /**
     * Polls the server for the transaction id. Note that this directly uses the
     * device id and instance id of the input identity, so the caller is
     * responsible for ensuring that any token provider for those is as desired
     * (default or specific token provider).
     * 
     * @param callback
     * @param identity
     * @return the transaction id, or null.
     * @throws IdentityGuardMobileException
     */
    private String pollTransactionId(CommCallback callback, Identity identity)
            throws IdentityGuardMobileException {

        String transactionID = null;

        CommResult result = sendPollRequest(callback, identity, getApiVersion());

        try {
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);
            String status = jsonData.getString(PROTOCOL_STATUS);
            if (!SdkHelpers.isStatusOk(status)
                    && PlatformDelegate.isAutoApiVersionFallbackEnabled()) {
                String highestCommonApiVersion = findHighestCommonApiVersion(
                        jsonData, 3);
                // The retry result is used whether or not its status is OK. Only the presence of
                // txnid decides the return value.
                result = sendPollRequest(callback, identity,
                        highestCommonApiVersion);
                jsonData = SdkHelpers.getJSONData(result, true);
            }

            if (jsonData.has(PROTOCOL_TXNID)) {
                transactionID = jsonData.getString(PROTOCOL_TXNID);
                // Surrounding whitespace is stripped, because the id is later compared and hashed
                // into the auth token.
                transactionID = transactionID.trim();
            }
        } catch (Exception e) {
            PlatformDelegate.logError(logTag, "Error polling transaction.", e);
        }

        return transactionID;
    }

    /**
     * Fetches the transaction details for the provided identity id and
     * transaction id. Note that this directly uses the device id and instance
     * id of the input identity, so the caller is responsible for ensuring that
     * any token provider for those is as desired (default or specific token
     * provider).
     * 
     * @param callback
     * @param identity
     * @param transactionId
     * @return the transaction
     * @throws IdentityGuardMobileException
     */
    public Transaction fetchTransaction(CommCallback callback, Identity identity,
            String transactionId) throws IdentityGuardMobileException {

        Transaction transT = null;
        if (identity != null) {
            CommResult result = sendFetchRequest(callback, identity, transactionId,
                    getApiVersion());
            try {
                JSONObject jsonData = SdkHelpers.getJSONData(result, true);
                String status = jsonData.getString(PROTOCOL_STATUS);

                // The date is the local time at fetch, not a server value.
                Transaction trans = new Transaction();
                trans.setTransactionId(transactionId);
                trans.setIdentityId(identity.getIdentityId());
                trans.setDate(new Date());

                if (SdkHelpers.isStatusOk(status)) {
                    applyTransactionDetails(trans, jsonData);
                    String transactionModeStr = null;
                    if (jsonData.has(PROTOCOL_TRANSACTION_MODE)) {
                        transactionModeStr = jsonData.getString(PROTOCOL_TRANSACTION_MODE);
                    }
                    // Any mode other than ONLINE, including a missing field, is treated as
                    // CLASSIC.
                    trans.setTransactionMode(TransactionMode.ONLINE.test(transactionModeStr) ? TransactionMode.ONLINE : TransactionMode.CLASSIC);
                } else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {
                    String bestCommonApiVersion = findHighestCommonApiVersion(
                            jsonData, 3);

                    result = sendFetchRequest(callback, identity,
                            transactionId, bestCommonApiVersion);

                    jsonData = SdkHelpers.getJSONData(result, true);
                    status = jsonData.getString(PROTOCOL_STATUS);
                    // On a failed retry, status stays non-OK and the branches below decide whether
                    // the bare transaction or null is returned.
                    if (SdkHelpers.isStatusOk(status)) {
                        String transactionModeStr = null;
                        if (jsonData.has(PROTOCOL_TRANSACTION_MODE)) {
                            transactionModeStr = jsonData.getString(PROTOCOL_TRANSACTION_MODE);
                            trans.setTransactionMode(TransactionMode.ONLINE.test(transactionModeStr) ? TransactionMode.ONLINE : TransactionMode.CLASSIC);
                        } else {
                            trans.setTransactionMode(TransactionMode.CLASSIC);
                        }
                        applyTransactionDetails(trans, jsonData);
                    }
                }
                
                if (SdkHelpers.isStatusOk(status)) {
                    transT = trans;
                    // A reply whose txnid differs from the requested one still yields a
                    // transaction, but with its details removed. Content from another transaction
                    // is therefore never presented under this id.
                    if (!transactionId.equals(jsonData.getString(PROTOCOL_TXNID))) {
                        PlatformDelegate.logError(logTag,"Got transaction, but received and requested IDs mismatch.");
                        transT.setDetails(null);
                    }
                } else if (status.equalsIgnoreCase(PROTOCOL_STATUS_INVALID_TRANS)) {
                    PlatformDelegate.logError(logTag, "Invalid transaction requested.");
                    transT = trans;
                } else {                    
                    PlatformDelegate.logError(logTag, "No transaction returned. Status from server: " + status);        
                }

            } catch (Exception e) {
                PlatformDelegate.logError(logTag, "Error decoding transaction", e);
            }
        }
        
        return transT;

    }

    /**
     * Performs a combination of the poll and fetch transaction requests to get
     * a transaction.
     * 
     * @param callback
     * @param identity
     * @return a transaction, or null if none could be retrieved
     * @throws IdentityGuardMobileException
     */
    public Transaction poll(CommCallback callback, Identity identity)
            throws IdentityGuardMobileException {

        Transaction toRet = null;

        if (!SdkHelpers.isAnyNull(identity,serverUrl)) {
            // Identities not registered for transactions, or not allowed on this device, are
            // skipped without contacting the server.
            if (!identity.isRegisteredForTransactions()
                    || !identity.isActivationOrUsageAllowed()) {
                PlatformDelegate.logDebug(
                        logTag,
                        "Skipping polling for identity "
                                + identity.getSerialNumber()
                                + " since it cannot be used on an unsecured device");
            } else {
                String transactionID = pollTransactionId(callback, identity);
                if (transactionID != null) {
                    toRet = fetchTransaction(callback, identity, transactionID);
                }
            }
        }

        return toRet;
    }

    /**
     * Used for giving the list of serial numbers and fetching a result containing list of
     * serial numbers with a flag saying that license is/is not available.
     * @param callback used for sending the request to server and receiving the response from Server.
     * @param appScheme Input used for fetching the list of license assigned to the application.
     * @throws IdentityGuardMobileException throws if the License keys can't be got.
     * @return Map with serial numbers and their license status.
     */
    public Map pollIdentitiesForZaldedorLicense(CommCallback callback, String appScheme) throws IdentityGuardMobileException {
        JSONObject jsonData;
        try {
            CommResult result = sendGetLicenseKeysRequest(callback, appScheme,
                    getApiVersion());

            jsonData = SdkHelpers.getJSONData(result, true);

            // Get the status of the request
            String status = jsonData.getString(PROTOCOL_STATUS);
            // Null means the server does not know this command or version. Callers cannot tell
            // this apart from a failure, which also returns null.
            if(SdkHelpers.isStatusUnsupportedVersion(status)
                    || SdkHelpers.isStatusInvalidCommand(status)) {
                return null;
            }

            // This map will have serialnumber and the zaldedor satisfied or not information.
            Map serialNumbersWithLicenseInfo = new HashMap();

            // Going in only in case if we have the result object in the response
            if (jsonData.has(JSON_FACE_RESULT)) {
                String resultStr = jsonData.getString(JSON_FACE_RESULT);
                // Need to get a new json object now for the result
                JSONArray result2 = new JSONArray(resultStr);

                // iterate over all the json objects received in array
                for (int i = 0; i < result2.length(); i++) {
                    JSONObject jo = result2.getJSONObject(i);
                    String serialNumber = jo.getString(JSON_RESPONSE_SERIALNUMBER);
                    // A missing "success" key throws JSONException, and then the whole call
                    // returns null rather than a partial map.
                    Boolean zaldedorLic = jo.getBoolean(JSON_RESPONSE_ZALDEDOR_LICENSED);
                    PlatformDelegate.logInfo(logTag, "Token: " + serialNumber + " ;zaldedor licensed ? " + zaldedorLic);

                    // Log the error only of its there.
                    if (jo.has(JSON_RESPONSE_lICENSE_ERROR)) {
                        String error = jo.getString(JSON_RESPONSE_lICENSE_ERROR);
                        if (error != null) {
                            PlatformDelegate.logWarning(logTag, "No zaldedor License for identity: " + serialNumber + " ;Error: " + error);
                        }
                    }
                    // A serial number listed twice keeps the last entry read.
                    serialNumbersWithLicenseInfo.put(serialNumber, zaldedorLic);
                }
            } else {
                // This means we got an JSON obj but not the one with the result
                // objects so check the status.
                if (!SdkHelpers.isStatusOk(status)) {
                    PlatformDelegate.logWarning(logTag,
                            "getLicenseKeys API call:Failed Server response:"
                                    + status);
                }
                // A reply without "result" returns null even when the status is OK.
                return null;
            }

            return serialNumbersWithLicenseInfo;

        } catch (JSONException e) {
            PlatformDelegate.logError(logTag, "getLicenseKeys API call:Problem getting or parsing JSON", e);
            return null;
        } catch (Exception e) {
            PlatformDelegate.logError(logTag, "getLicenseKeys API call:Problem getting or parsing JSON", e);
        }

        return null;
    }



    /**
     * Uses the provided response to authenticate the given transaction.
     * Requires the transaction response and the OTP response.
     * 
     * @param callback
     * @param identity
     *            the identity under which the transaction was fetched; the
     *            caller is responsible for ensuring that the token provider is
     *            as desired for this identity (default or specific token
     *            provider)
     * @param trans
     * @param otpResponse
     * @return true if successful, false otherwise.
     * @throws IdentityGuardMobileException
     */
    public boolean authenticateTransaction(CommCallback callback,
            Identity identity, Transaction trans, String otpResponse)
            throws IdentityGuardMobileException {

        /* The CMD_AUTHENTICATE is only meant to be supported by apiVersion 4 and above - check that here */
        String apiVersion = getApiVersion();
        // Version 4 or higher is required for authenticate. No version fallback is attempted here.
        SdkHelpers.checkMinApiVersion(apiVersion, 4);

        Hashtable params = SdkHelpers.createTransactionParams(
                TransactionProvider.CMD_AUTHENTICATE,
                new String[] { TransactionProvider.PROTOCOL_APIVERSION,
                        apiVersion },
                new String[] { TransactionProvider.PROTOCOL_DEVICEID,
                        identity.getDeviceId() },
                new String[] { TransactionProvider.PROTOCOL_INSTANCEID,
                        identity.getIdentityId() },
                new String[] { TransactionProvider.PROTOCOL_TXNID,
                        trans.getTransactionId() },
                new String[] { TransactionProvider.PROTOCOL_TYPE, "token" },
                new String[] {
                        TransactionProvider.PROTOCOL_STATUS,
                        trans.getTransactionResponse().toString() },
                new String[] { TransactionProvider.PROTOCOL_RESPONSE,
                        otpResponse });

        CommResult result = SdkHelpers.postRequest(callback, getPollUrl(), params);
        boolean toRet = false;
        try {
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);            
            String status = jsonData.getString(PROTOCOL_STATUS);
            if (SdkHelpers.isStatusOk(status)) {
                toRet = true;
            } else {
                PlatformDelegate.logError(logTag, "Unable to complete transaction for soft token with serial #"
                        + identity.getSerialNumber() + ". Error is: " + status);
            }
        } catch (Exception ex) {
            PlatformDelegate.logError(logTag, "Error decoding authenticateTransaction message", ex);
        }

        return toRet;

    }

    /**
     * Registers the identity for transactions using the given device id.
     * 
     * @param callback
     * @param deviceId
     * @param notifyEnabled
     * @param transEnabled
     * @param onlineEnabled
     * @param offlineEnabled
     * @param identity
     * @return true if the identity was changed or enrolled
     * @throws IdentityGuardMobileException
     */
    public boolean register(CommCallback callback,
            String deviceId,
            boolean notifyEnabled,
            boolean transEnabled,
            boolean onlineEnabled,
            boolean offlineEnabled,
            Identity identity) throws IdentityGuardMobileException {
        
        boolean enrolled = false;

        if (identity != null) {
            // without a server URL or device id, clear any earlier registration flags
            if (SdkHelpers.isAnyNull(serverUrl, deviceId,
                    identity.getDeviceId())) {
                boolean updateNeeded = false;
                if (identity.isRegisteredForNotifications()) {
                    identity.setRegisteredForNotifications(false);
                    updateNeeded = true;
                }
                if (identity.isRegisteredForTransactions()) {
                    identity.setRegisteredForTransactions(false);
                    updateNeeded = true;
                }
                if (identity.isRegisteredForOfflineTransactions()) {
                    identity.setRegisteredForOfflineTransactions(false);
                    updateNeeded = true;
                }
                if (identity.isRegisteredForOnlineTransactions()) {
                    identity.setRegisteredForOnlineTransactions(false);
                    updateNeeded = true;
                }
                enrolled = updateNeeded;
            } else {
                boolean notifyChanged = identity.isRegisteredForNotifications() != notifyEnabled;
                boolean needsUpdate = false;
                boolean identityChanged = false;

                if (deviceId == null) {
                    // enroll only if not yet registered or the notification setting changed
                    needsUpdate = identity.isNotRegisteredForAnyTransactions() || notifyChanged;
                } else {
                    if (!deviceId.equals(identity.getDeviceId())) {
                        identity.setDeviceId(deviceId);
                        identityChanged = true;
                    }

                    // A change in the notification setting while registered for transactions
                    // clears both flags. That forces the full enroll below rather than only
                    // changing the notify setting.
                    if (notifyChanged
                            && identity.isRegisteredForTransactions()) {
                        identity.setRegisteredForTransactions(false);
                        identity.setRegisteredForNotifications(false);
                        identityChanged = true;
                    }

                    needsUpdate = identity.isNotRegisteredForAnyTransactions()
                            || identityChanged;
                }

                if (needsUpdate) {
                    // The result is true if the enroll succeeded or the device id or flags
                    // changed, so the caller knows to persist the identity either way.
                    enrolled = enrollIdentity(callback, notifyEnabled, transEnabled,
                            onlineEnabled, offlineEnabled, identity)
                            | identityChanged;
                } else {
                    // If no enroll is needed, true is returned only when the device id was
                    // replaced.
                    enrolled = identityChanged;
                }
            }
        }

        return enrolled;
    }

    /**
     * Plain enroll, used by register(). Its result goes through the same status and fallback
     * handling as the OTP enroll.
     */
    private boolean enrollIdentity(CommCallback callback,
            boolean notifyEnabled, boolean transEnabled,
            boolean onlineEnabled, boolean offlineEnabled,
            Identity identity) throws IdentityGuardMobileException {
        CommResult result = sendEnrollRequest(callback, notifyEnabled,
                transEnabled, onlineEnabled, offlineEnabled, getApiVersion(),
                identity);

        return handleRegisterationCommResult(result, callback, notifyEnabled,
                transEnabled, onlineEnabled, offlineEnabled, identity);
    }

    /**
     * Enroll after a new identity is created, carrying the TEE policy and storage state into the
     * request.
     */
    private boolean enrollIdentityWithOtp(CommCallback callback,
            boolean notifyEnabled, boolean transEnabled,
            boolean onlineEnabled, boolean offlineEnabled, 
            Identity identity, TeePolicy teePolicy, boolean fileIsLicensed, boolean fileIsStored) 
                    throws IdentityGuardMobileException {

        CommResult result = sendEnrollUsingOtpRequest(callback, notifyEnabled,
                transEnabled, onlineEnabled, offlineEnabled, getApiVersion(),
                identity, teePolicy, fileIsLicensed, fileIsStored);

        return handleRegisterationCommResult(result, callback, notifyEnabled,
                transEnabled, onlineEnabled, offlineEnabled, identity);
    }

    private String changeNotifyBegin(CommCallback callback, Identity identity)
            throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag, "changeNotifyBegin: enter");

        CommResult result = sendChangeNotifyBeginRequest(callback, identity,
                getApiVersion());

        String txTxnId = null;
        try {
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);
            String status = jsonData.getString(PROTOCOL_STATUS);

            if (SdkHelpers.isStatusOk(status)) {
                txTxnId = jsonData.getString(PROTOCOL_TXNID);

            } else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {
                // The retry uses a default of 3. A failed retry leaves txTxnId null with no log
                // entry.
                String bestCommonApiVersion = findHighestCommonApiVersion(
                        jsonData, 3);
                jsonData = SdkHelpers.getJSONData(sendChangeNotifyBeginRequest(
                        callback, identity, bestCommonApiVersion), true);

                status = jsonData.getString(PROTOCOL_STATUS);
                if (SdkHelpers.isStatusOk(status)) {
                    txTxnId = jsonData.getString(PROTOCOL_TXNID);
                }


            } else {
                PlatformDelegate.logError(
                        logTag,
                        "Unable to begin changing notification status for soft token with serial #"
                                + identity.getSerialNumber()
                                + ". Status returned by server: " + status);
            }
        } catch (Exception ex) {
            PlatformDelegate.logError(logTag, "Error decoding changeNotifyBegin message", ex);
        }

        PlatformDelegate.logDebug(logTag, "changeNotifyBegin: txnId: " + txTxnId);

        return txTxnId;
    }

    /**
     * Changes the status of push notification to the server for future auth
     * requests
     * 
     * @param callback
     * @param identity
     * @param notifyEnabled
     * @param txEnabled
     * @param regId
     * @return true if successful, false otherwise
     * @throws IdentityGuardMobileException
     */
    public boolean changeNotifyStatus(CommCallback callback, Identity identity,
            boolean notifyEnabled, boolean txEnabled, String regId) throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag, "changeNotifyStatus: enter");

        boolean success = false;

        // If the identity is not registered for transactions, there is no need
        // to contact the server.
        if (SdkHelpers.isAnyNull(serverUrl, identity)) {
            // nothing to do here
        } else if (!identity.isRegisteredForTransactions()) {
            // nothing to do here
        } else if (identity.isRegisteredForNotifications() == notifyEnabled) {
            // Not worth sending request since the notification status is unchanged.
        } else  {

            // This is a two-step change. The begin step returns a transaction id, and the end step
            // answers it with an OCRA code. A null id ends the change with false.
            String txTxnId = changeNotifyBegin(callback, identity);

            if (txTxnId == null) {
                success = false;
            } else {
                if (changeNotifyEnd(callback, identity, txTxnId, notifyEnabled, txEnabled)) {
                    // changeNotifyEnd already sets this flag on success. It is set again here on
                    // the same success path.
                    identity.setRegisteredForNotifications(notifyEnabled);
                    success = true;
                } else {
                    success = false;
                }
            }
        } 

        return success;
    }

    /**
     * Completes the change of the notification status started by changeNotifyBegin.
     * 
     * @param callback
     * @param identity
     * @param txTxnId transaction id returned by changeNotifyBegin
     * @param notifyEnabled
     * @param transEnabled
     * @return true if the server accepted the change
     * @throws IdentityGuardMobileException
     */
    private boolean changeNotifyEnd(CommCallback callback, Identity identity,
            String txTxnId, boolean notifyEnabled, boolean transEnabled) throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag, "changeNotifyEnd: enter ...");

        CommResult result = sendChangeNotifyEndRequest(callback, identity,
                txTxnId, notifyEnabled, transEnabled, getApiVersion());
        boolean toRet = false;

        try {
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);
            String status = jsonData.getString(PROTOCOL_STATUS);
            PlatformDelegate.logDebug(logTag, "changeNotifyEnd: initial request status: " + status);
            if (SdkHelpers.isStatusOk(status)) {
                // Both flags are updated only after the server answers OK.
                identity.setRegisteredForNotifications(notifyEnabled);
                identity.setRegisteredForTransactions(transEnabled);
                toRet = true;
            } else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {
                // The current version is read before findHighestCommonApiVersion updates the
                // cache, so it reflects the version the first request used.
                int currentVersion = Integer.parseInt(getApiVersion());

                String bestCommonApiVersion = findHighestCommonApiVersion(
                        jsonData, 3);

                // The retry runs only when negotiation lands on a version different from the one
                // just used. Otherwise the same failing request would be repeated.
                if(bestCommonApiVersion == null || !bestCommonApiVersion.equals("" + currentVersion)) {
                    PlatformDelegate.logDebug(logTag, "Changing API level to: " + bestCommonApiVersion);
                    jsonData = SdkHelpers.getJSONData(sendChangeNotifyEndRequest(
                            callback, identity, txTxnId, 
                            notifyEnabled, transEnabled, bestCommonApiVersion), true);
                    status = jsonData.getString(PROTOCOL_STATUS);
                    if (SdkHelpers.isStatusOk(status)) {
                        identity.setRegisteredForNotifications(notifyEnabled);
                        identity.setRegisteredForTransactions(transEnabled);
                        toRet = true;
                    }
                } else {
                    PlatformDelegate.logError(logTag, "Unable to complete changing notification status via for soft token with serial # "
                            + identity.getSerialNumber() + ". Error is: " + status);
                    toRet = false;
                }
            } else {
                // Report the error
                PlatformDelegate.logError(logTag, "Unable to complete changing notification status via for soft token with serial #"
                        + identity.getSerialNumber() + ". Error is: " + status);
            }
        } catch (Exception ex) {
            PlatformDelegate.logError(logTag, "Error decoding changeNotifyEnd message", ex);
        }
        return toRet;
    }

    
    /**
     * Begin the process of creating the identity by sending the registration password.
     * First attempt to activate token(s) in the TEE if appropriate. If locally activation fails
     * or is inappropriate, send the request to the server to fulfill the registration.
     * 
     * @param callback is used for sending the request to server and receiving the response from it.
     * @param regPwd is regPwd code received from the server.
     * @param serialNumber is serial number received from the server.
     * @param identityName is the name of the provided identity.
     * @param notifyEnabled is truthy if notifications should be enabled.
     * @param transEnabled is truthy if transactions should be enabled.
     * @param onlineEnabled is truthy if online transactions should be enabled.
     * @param offlineEnabled is truthy if offline transactions should be enabled.
     * @throws IdentityGuardMobileException throws if identity can't be generated.
     *             
     * @return A new and fully registered soft token identity, or null if the server interaction failed.
     */
    @SuppressWarnings("unchecked")
    public Identity createIdentityUsingRegPassword(CommCallback callback, String regPwd,
            String serialNumber, String identityName, boolean notifyEnabled,
            boolean transEnabled, boolean onlineEnabled, boolean offlineEnabled)
                    throws IdentityGuardMobileException {

        String apiVersion = getApiVersion();

        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: checking min api version: " + apiVersion + " is at least 4");
        
        SdkHelpers.checkMinApiVersion(apiVersion, 4);

        // check if the token management provider is needed and available ...        
        TokenLicenseProvider licenseProvider = null;    
        if (tokenManager != null && tokenManager.hasLicenseProvider()) {
             licenseProvider = tokenManager.getLicenseProvider();
        }

        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: TokenLicenseProvider? " + (licenseProvider != null));

        boolean hasAttemptedActivation = false;
        
        if(licenseProvider != null && !licenseProvider.isLicensedForUse()) {

            PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: trying to fetch license key if required ...");
            
            // first check if we need to fetch the TEE licence
            regPwd = licenseProvider.fetchLicenseAsRequired(callback, 
                                                            getPollUrl(), 
                                                            apiVersion, 
                                                            regPwd, 
                                                            serialNumber);
             
            PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: trying to activate the  license key if required ...");
             
            // then in the case the TEE license is not yet activated or has been updated, activate it
            licenseProvider.activate(null);
        
            // Integer.MIN_VALUE is the failure code of a successful activation
            hasAttemptedActivation = licenseProvider.getLicenseFailureCode() != Integer.MIN_VALUE;
        }


        // check if soft token storage provider is needed and available ...

        boolean isTeeStorageAvailable = false;

        if (licenseProvider != null && licenseProvider.isLicensedForUse()) {
            if (tokenManager.hasStorageProvider()) {
                int slots = tokenManager.getStorageProvider().getAvailableSpace();
                // Two free slots are required, one for the TOTP token and one for the OCRA token
                // that a local exchange can produce.
                isTeeStorageAvailable = slots >= 2;

                PlatformDelegate.logInfo(logTag, "createIdentityUsingRegPassword: number of tokens which can be stored: " + slots);

            } else {
                // no store must work, just exchange locally
                isTeeStorageAvailable = true;
            }       
        }


        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: create transaction parameters ...");

        Hashtable transactionParams =  SdkHelpers.createTransactionParams(
                                            TransactionProvider.CMD_ENROLL_BEGIN,
                                            new String[] { TransactionProvider.PROTOCOL_APIVERSION, apiVersion },
                                            new String[] { TransactionProvider.PROTOCOL_REGPWD, regPwd },
                                            new String[] { TransactionProvider.PROTOCOL_SERIALNUMBER, serialNumber },
                                            new String[] { TransactionProvider.PROTOCOL_TYPE, TransactionProvider.PROTOCOL_TYPE_TOKEN });


        TokenExchangeProvider exchangeProvider = null;

        if (isTeeStorageAvailable && tokenManager.hasExchangeProvider()) {

            PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: adding exchange provider transaction parameters ...");

            // there is support for secure transfer so set it up (gets some implementation specific data)
            exchangeProvider = tokenManager.getExchangeProvider();
            // The exchange provider adds its own parameters to the same table, so it must run
            // before the request is posted.
            exchangeProvider.fillParamsForTokenActivation(transactionParams, getPollUrl(), regPwd, serialNumber);
        }

        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: send request to provider url ...");

        CommResult result = SdkHelpers.postRequest(callback, getPollUrl(), transactionParams);

        Identity identity = null;
        boolean identityCreated = false;
        Map tokenExchangeResults = new TreeMap();

        PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: parse provider server response ...");

        try {
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);
            String status = jsonData.getString(PROTOCOL_STATUS);

            PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: provider server response status: " + status);
            
            // Statuses that qualify for a version fallback are retried once with a default of 4.
            // Any other non-OK status is thrown with the server status as the exception message.
            if (SdkHelpers.isStatusShouldTryFallback(status)) {
                if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: status not OK ... trying fallback version ...");

                    String bestCommonApiVersion = findHighestCommonApiVersion(jsonData, 4);

                    SdkHelpers.putTransactionParams(transactionParams, 
                            new String[][]{{ TransactionProvider.PROTOCOL_APIVERSION, bestCommonApiVersion }});

                    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: send FALLBACK request to provider url ...");
                    // From here on, jsonData is the fallback response, so the policy and token
                    // data below come from it.
                    jsonData = SdkHelpers.getJSONData(SdkHelpers.postRequest(callback, getPollUrl(), transactionParams), true);

                    String fallbackStatus = jsonData.getString(PROTOCOL_STATUS);

                    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: provider server FALLBACK response status: " + fallbackStatus);

                    if (!SdkHelpers.isStatusOk(fallbackStatus)) {
                        throw new IdentityGuardMobileException();
                    }
                } else {
                    throw new IdentityGuardMobileException();
                }
            } else {
                if (!SdkHelpers.isStatusOk(status)) {
                    throw new IdentityGuardMobileException(status);// throw the server status to the applicaiton
                }
            }

            PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: check mobile security policy ...");

            MobileSecurityPolicy securityPolicy = parseMobileSecurityPolicy(jsonData, serialNumber);

            // The policy is checked only after the server answers, because it arrives in the
            // enrollbegin response. Storage-only needs free TEE slots, and secure transfer needs
            // an exchange provider.
            if(securityPolicy.getTeePolicy().isOnlyStorageRequired() && !isTeeStorageAvailable) {
                throw TrustedEnvironmentNotSupportedException.noStorage();
            }

            if(securityPolicy.getTeePolicy().isSecureTransferRequired() && exchangeProvider == null) {
                throw TrustedEnvironmentNotSupportedException.noHardware();
            }

            // if the policy allows for secure exchange AND it was included in the response
            if(exchangeProvider != null && exchangeProvider.canActivateLocally(jsonData)) {

                PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: TokenExchangeProvider: try to activate locally ...");

                // try to perform the exchange locally
                tokenExchangeResults = exchangeProvider.activateLocally(jsonData, serialNumber);

                // create an identity with the TOTP info and only the OCRA info used its a real secure
                // token (can also have only TOTP (classic token) or only OCRA (classic challenge token)
                // in which case provide the useSecuredToken info object below as null.

                PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: TokenExchangeProvider: local activation suceeded; persist the tokens ...");

                identity = IdentityProvider.generate(tokenManager, 
                        identityName, 
                        serialNumber,  
                        (TokenExchangeProvider.SecuredTokenInfo) tokenExchangeResults.get(SoftTokenType.OATH_TOTP),
                        (TokenExchangeProvider.SecuredTokenInfo) tokenExchangeResults.get(SoftTokenType.OATH_OCRA),
                        securityPolicy);

            } else if(jsonData.has(PROTOCOL_ACTIVATION_CODE)) {
                // do a classic token transfer and track if the softtoken is already licensed

                PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: classic token transfer response detected ...");

                // if we have not yet activated the license, but the credential has the token
                // then go ahead and activate the license using the security policy returned
                if(licenseProvider != null && !hasAttemptedActivation && !licenseProvider.isLicensedForUse()) {
                    licenseProvider.activate(securityPolicy);
                }
    
                String activationCode = jsonData.getString(PROTOCOL_ACTIVATION_CODE).trim();
                // An empty or blank activation code produces no identity.
                if(!activationCode.isEmpty()) {

                    PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: classic token transfer; persist identity ...");

                    identity = IdentityProvider.generate(identityName, serialNumber, activationCode, securityPolicy);
                }
            }
            
            if(identity != null) {
                
                boolean fileIsLicensed = (jsonData.has(TransactionProvider.PROTOCOL_TEE_LICENSED) 
                                            && SdkHelpers.toIntBoolean(jsonData.getString(PROTOCOL_TEE_LICENSED)));
                
                // A policy that requires the TEE fails here unless the server marked the file as
                // TEE-licensed.
                if(!fileIsLicensed && securityPolicy.getTeePolicy().isAtLeastRequired()) {
                    throw TrustedEnvironmentNotSupportedException.noServerLicense();
                }
                
                PlatformDelegate.logDebug(logTag, "createIdentityUsingRegPassword: token success so far; register the identity ...");
                
                identityCreated = enrollIdentityWithOtp(callback, notifyEnabled,
                                                        transEnabled, onlineEnabled, offlineEnabled, 
                                                        identity, 
                                                        securityPolicy.getTeePolicy(), 
                                                        fileIsLicensed, !tokenExchangeResults.isEmpty());
            }

        } catch (Exception ex) {
            // IdentityGuardMobileException and its subclasses leave the method here. Any other
            // exception is only logged, and the method continues to the cleanup below.
            rethrowIfIdentityException(ex);
        }
        
        if(!identityCreated) {
            
            // regardless of how the activation failed, clean up the stored tokens using the IDs
            // returned from the token exchange provider if any new records were created

            TokenExchangeProvider.SecuredTokenInfo tokenInfo = 
                    (TokenExchangeProvider.SecuredTokenInfo)tokenExchangeResults.get(SoftTokenType.OATH_TOTP);
            if(tokenInfo != null) {
                // Entries exist only when a local exchange ran, which required tokenManager, so it
                // is not null here.
                tokenManager.getStorageProvider().deleteToken(tokenInfo.tokenId);
            }

            tokenInfo = (TokenExchangeProvider.SecuredTokenInfo)tokenExchangeResults.get(SoftTokenType.OATH_OCRA);
            if(tokenInfo != null) {
                tokenManager.getStorageProvider().deleteToken(tokenInfo.tokenId);
            }

            // Any identity built before a failed enrollment is dropped, so a caller never receives
            // an unregistered identity.
            identity = null;
        }

         return identity;
    }
    
    public ConfigFile fetchConfigurationFile(CommCallback callback) throws IdentityGuardMobileException {
        
        // The config file is fetched with a POST that has no parameters.
        String urlString = serverUrl + "/config.json";
        CommResult result = SdkHelpers.postRequest(callback, urlString, null);

        // clear off https if present
        String server = serverUrl.replaceFirst("https://", "");

        return ConfigFile.fromResult(callback, server, result);
    }
    
    private CommResult sendPollRequest(CommCallback callback,
            Identity identity, String apiVersion) throws IdentityGuardMobileException {

        Hashtable params = SdkHelpers.createTransactionParams(
                TransactionProvider.CMD_POLL,  
                new String[] { TransactionProvider.PROTOCOL_DEVICEID,
                        identity.getDeviceId() },
                new String[] { TransactionProvider.PROTOCOL_INSTANCEID,
                        identity.getIdentityId() },
                new String[] { TransactionProvider.PROTOCOL_APIVERSION,
                        apiVersion },
                new String[] { TransactionProvider.PROTOCOL_TYPE,
                        TransactionProvider.PROTOCOL_TYPE_TOKEN });

        return SdkHelpers.postRequest(callback, getPollUrl(), params);
    }

    private CommResult sendFetchRequest(CommCallback callback,
            Identity identity, String txTxnId,
            String apiVersion) 
                    throws IdentityGuardMobileException {
        
        CommResult result = null;

        if (!SdkHelpers.isAnyNull(identity,callback, serverUrl)){
            // If the identity is not registered for transactions or cannot be used on this device,
            // there is nothing to fetch.
            if (!identity.isRegisteredForTransactions() || !identity.isActivationOrUsageAllowed()) {
                PlatformDelegate.logDebug(logTag, "Skip fetching transaction for identity " + identity.getSerialNumber()
                        + " since it cannot be used on an unsecured device");
            } else {            
                String authToken = null;
                ThirdPartyTokenManager thirdPartyProvider = identity.getTokenManagerInstance();
                if (thirdPartyProvider != null && thirdPartyProvider.hasOTPProvider()) {
                    PlatformDelegate.logDebug(logTag, "Using token provider: " + thirdPartyProvider.getOTPProvider().getClass().getName());
                    // The auth token proves possession of the token secret for this txn id. It
                    // comes from the third-party OTP provider when one exists, otherwise from the
                    // identity seed.
                    authToken = thirdPartyProvider.getOTPProvider().getHmac(identity, txTxnId);
                } else {
                    PlatformDelegate.logDebug(logTag, "Classic transactionID: " + txTxnId);
                    authToken = TokenCodeGenerator.computeAuthToken(txTxnId, identity.getSeed());
                }
                PlatformDelegate.logDebug(logTag, "Auth token computed");

                Hashtable params = SdkHelpers.createTransactionParams(
                        TransactionProvider.CMD_FETCH,                                          
                        new String[]{TransactionProvider.PROTOCOL_DEVICEID, identity.getDeviceId()},
                        new String[]{TransactionProvider.PROTOCOL_INSTANCEID, identity.getIdentityId()},
                        new String[]{TransactionProvider.PROTOCOL_TXNID, txTxnId},
                        new String[]{TransactionProvider.PROTOCOL_APIVERSION, apiVersion },
                        new String[]{TransactionProvider.PROTOCOL_TYPE, "token"},
                        new String[]{TransactionProvider.PROTOCOL_AUTHTOKEN, authToken});
                
                result = SdkHelpers.postRequest(callback, getPollUrl(), params);                
            }
        }
        return result;

    }

    private CommResult sendChangeNotifyBeginRequest(CommCallback callback,
            Identity identity, String apiVersion)
            throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag, "txnSendChangeNotifyBegin: enter ...");

        Hashtable params = SdkHelpers.createTransactionParams(
                TransactionProvider.CMD_CHANGE_NOTIFY_BEGIN,
                new String[] { TransactionProvider.PROTOCOL_DEVICEID,
                        identity.getDeviceId() },
                new String[] { TransactionProvider.PROTOCOL_INSTANCEID,
                        identity.getIdentityId() },
                new String[] { TransactionProvider.PROTOCOL_SERIALNUMBER,
                        identity.getSerialNumber() },
                new String[] {
                        TransactionProvider.PROTOCOL_APIVERSION, apiVersion });

        return SdkHelpers.postRequest(callback, getPollUrl(), params);
    }

    private CommResult sendChangeNotifyEndRequest(CommCallback callback,
            Identity identity, String txTxnId,
            boolean notifyEnabled,  boolean transEnabled, String apiVersion)
            throws IdentityGuardMobileException {

        Transaction transaction = createConfirmationTransaction(txTxnId, identity);
        // The OCRA code answers the confirmation transaction built from txTxnId and the identity
        // serial.
        String ocra = TransactionProvider.getConfirmationCode(identity, transaction);
        String versionName = PlatformDelegate.getApplicationVersion();
        String appId = PlatformDelegate.getApplicationId();

        Hashtable params = SdkHelpers.createTransactionParams(
                TransactionProvider.CMD_CHANGE_NOTIFY_END,
                new String[] { TransactionProvider.PROTOCOL_DEVICEID,
                        identity.getDeviceId() },
                new String[] { TransactionProvider.PROTOCOL_INSTANCEID,
                        identity.getIdentityId() },
                new String[] { TransactionProvider.PROTOCOL_SERIALNUMBER,
                        identity.getSerialNumber() },
                new String[] { TransactionProvider.PROTOCOL_NOTIFY_ENABLED,
                        SdkHelpers.toIntString(notifyEnabled) },
                new String[] { TransactionProvider.PROTOCOL_SUPPORTS_TRANSACTIONS,
                        SdkHelpers.toIntString(transEnabled) },                        
                new String[] { TransactionProvider.PROTOCOL_OCRA, ocra },
                new String[] {
                        TransactionProvider.PROTOCOL_APIVERSION,
                        apiVersion },
                new String[] { PROTOCOL_VERSION, versionName },
                new String[] {PROTOCOL_APPID, appId },
                new String[] {TransactionProvider.PROTOCOL_SUPPORTS_ONLINE, "1"},
                new String[] {TransactionProvider.PROTOCOL_SUPPORTS_OFFLINE, "1"});

        SdkHelpers.addAppSchemeTransactionParam(params);

        return SdkHelpers.postRequest(callback, getPollUrl(), params);
    }

    private CommResult sendGetLicenseKeysRequest(CommCallback callback, String appScheme, String apiVersion) throws IdentityGuardMobileException {
        Hashtable params = SdkHelpers.createTransactionParams(
                TransactionProvider.CMD_GET_LICENSE_KEYS,
                new String[] { TransactionProvider.PROTOCOL_APIVERSION,
                        apiVersion },
                new String[] { PROTOCOL_TYPE,
                        PROTOCOL_TYPE_TOKEN },
                new String[] { "id",
                        appScheme }, 
                new String[] { "forwhom",
                        "ZaldeDor" });

        return SdkHelpers.postRequest(callback, getPollUrl(), params);
    }

    private CommResult sendEnrollRequest(CommCallback callback, boolean notifyEnabled,
            boolean transEnabled, boolean onlineEnabled, 
            boolean offlineEnabled, String apiVersion, Identity identity)
            throws IdentityGuardMobileException {

        String versionName = PlatformDelegate.getApplicationVersion();
        String platform = PlatformDelegate.getPlatform();
        String deviceId = identity.getDeviceId();
        // without a device id, enroll with "0" and notifications disabled
         if (deviceId == null) {
             deviceId = "0";
             identity.setDeviceId(deviceId);
             notifyEnabled = false;
         }

        // Online and offline support are masked by transEnabled. For example, online=true with
        // trans=false is sent as "0".
        onlineEnabled = onlineEnabled & transEnabled;
        offlineEnabled = offlineEnabled & transEnabled;

        String appId = PlatformDelegate.getApplicationId();
        // A fresh OTP is generated for every enroll request, including a retry.
        String otp = TokenCodeGenerator.generateOtp(context, identity);

        Hashtable params = SdkHelpers.createTransactionParams(
                CMD_ENROLL,
                new String[] { PROTOCOL_DEVICEID, deviceId },
                new String[] { PROTOCOL_INSTANCEID,
                        identity.getIdentityId() },
                new String[] { PROTOCOL_SERIALNUMBER,
                        identity.getSerialNumber() },
                new String[] { PROTOCOL_APPID, appId },
                new String[] { PROTOCOL_TYPE,
                        PROTOCOL_TYPE_TOKEN },
                new String[] { PROTOCOL_VERSION, versionName },
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_SUPPORTS_ONLINE, SdkHelpers.toIntString(onlineEnabled)},
                new String[] { PROTOCOL_SUPPORTS_OFFLINE, SdkHelpers.toIntString(offlineEnabled)},
                new String[] { PROTOCOL_PLATFORM, platform },
                new String[] { PROTOCOL_OTP, otp },
                new String[] { PROTOCOL_SUPPORTS_TRANSACTIONS, SdkHelpers.toIntString(transEnabled)},
                new String[] { PROTOCOL_NOTIFY_ENABLED, SdkHelpers.toIntString(notifyEnabled)});

        // regcode is sent only when the identity still holds a registration code.
        if (identity.getRegistrationCode() != null) {
            // also add the registration code if it has been received from the
            // enrollbegin response
            params.put(PROTOCOL_REGCODE, identity.getRegistrationCode());
        }

        SdkHelpers.addAppSchemeTransactionParam(params);

        return SdkHelpers.postRequest(callback, getPollUrl(), params);
    }

    private CommResult sendEnrollUsingOtpRequest(CommCallback callback, boolean notifyEnabled,
            boolean transEnabled, boolean onlineEnabled, boolean offlineEnabled, 
            String apiVersion, Identity identity, TeePolicy policy, 
            boolean isTeeLicensed, boolean hasTeeTokensAlready) throws IdentityGuardMobileException {
        
        String deviceId = identity.getDeviceId();
        // without a device id, enroll with "0" and notifications disabled
        if (deviceId == null) {
            deviceId = "0";
            identity.setDeviceId(deviceId);
            notifyEnabled = false;
        }

        PlatformDelegate.logDebug(logTag, "enrollUsingOTP: device supports notification? " + notifyEnabled);
        
        PlatformDelegate.logDebug(logTag, "enrollUsingOTP: create transaction parameters ...");
                
        Hashtable params = SdkHelpers.createTransactionParams(
                CMD_ENROLL,
                new String[] { PROTOCOL_DEVICEID, deviceId },
                new String[] { PROTOCOL_INSTANCEID, identity.getIdentityId() },
                new String[] { PROTOCOL_SERIALNUMBER, identity.getSerialNumber() },
                new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },
                new String[] { PROTOCOL_TYPE, TransactionProvider.PROTOCOL_TYPE_TOKEN },
                new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_SUPPORTS_OFFLINE, SdkHelpers.toIntString(offlineEnabled & transEnabled) },
                new String[] { PROTOCOL_SUPPORTS_ONLINE, SdkHelpers.toIntString(onlineEnabled & transEnabled) },
                new String[] { PROTOCOL_PLATFORM, PlatformDelegate.getPlatform() },
                new String[] { PROTOCOL_NOTIFY_ENABLED, SdkHelpers.toIntString(notifyEnabled) },
                new String[] { PROTOCOL_SUPPORTS_TRANSACTIONS, SdkHelpers.toIntString(transEnabled) });
        
        PlatformDelegate.logDebug(logTag, "enrollUsingOTP: add app-scheme transaction parameters ...");

        SdkHelpers.addAppSchemeTransactionParam(params);

        boolean isTeeInMobileDeviceAndAppAvailable = false;
        if(tokenManager != null) {
            // TEE counts as usable only when the manager is available and its license provider is
            // licensed. With no tokenManager it is never usable.
            isTeeInMobileDeviceAndAppAvailable = tokenManager.isAvailable() && tokenManager.getLicenseProvider().isLicensedForUse();
        }
        
        boolean isTeeRequired = policy.isAtLeastRequired();
        boolean isTeePossible = policy.isAtLeastAllowed();

        PlatformDelegate.logDebug(logTag, "enrollUsingOTP: TEE related flags: [isTeeRequired=" + isTeeRequired 
                                                             + "] [isTeePossible=" + isTeePossible + "]");

        // When the policy requires the TEE but the device, app or server license does not allow
        // it, the license provider's failure code is checked first. The codes listed map to the
        // more specific exceptions, and any other code ends in noHardware.
        if(isTeeRequired && (!isTeeInMobileDeviceAndAppAvailable || !isTeeLicensed) ) {
            if(tokenManager != null) {
                // map the license failure code of the TEE license provider to an exception
                switch(tokenManager.getLicenseProvider().getLicenseFailure()) {
                    case -2147483646:
                    case -2147483644:
                        throw TrustedEnvironmentNotSupportedException.noLicense();
                    case -2147483645:
                        throw TrustedEnvironmentNotSupportedException.noAccept();
                    default:
                        break;
                }
            }

            PlatformDelegate.logWarning(logTag, "enrollUsingOTP: TEE hardware not available");
            throw TrustedEnvironmentNotSupportedException.noHardware();
        }

        boolean isTeeStorageAvailable = false;
        // TEE storage is considered only when the policy allows it, the file and device are
        // licensed, and the tokens are not already stored.
        if(isTeePossible && isTeeLicensed && isTeeInMobileDeviceAndAppAvailable && !hasTeeTokensAlready) {
            // space is needed for 2 tokens
            isTeeStorageAvailable = tokenManager.getStorageProvider().getAvailableSpace() >= 2;            
            if(isTeeRequired && !isTeeStorageAvailable) {
                // secure storage is required but there is no space left
                PlatformDelegate.logError(logTag, "Storage space in TEE has been exhausted.");
                throw TrustedEnvironmentNotSupportedException.noStorage();
            }
        }

        PlatformDelegate.logDebug(logTag, "enrollUsingOTP: tokens already in TEE? " + hasTeeTokensAlready 
                                                                + ", store tokens in the TEE? " + isTeeStorageAvailable);
                    
        if (isTeeStorageAvailable && !hasTeeTokensAlready) {
            
            // store the soft tokens from the identity
            PlatformDelegate.logDebug(logTag, "enrollUsingOTP: storing tokens in TEE ...");
            // Tokens are stored before the OTP is generated and the request is sent. A failure
            // after this point leaves them stored.
            tokenManager.getStorageProvider().storeTokens(identity);
        }
        
        String otp = TokenCodeGenerator.generateOtp(context, identity);
        String regCode = identity.getRegistrationCodeOrOTP(otp);

        SdkHelpers.putTransactionParams(params, 
                new String[]{PROTOCOL_OTP, otp},
                new String[]{PROTOCOL_REGCODE, regCode},
                new String[]{TransactionProvider.PROTOCOL_TEE, 
                                SdkHelpers.toIntString(isTeeStorageAvailable || hasTeeTokensAlready)});
        
        PlatformDelegate.logDebug(logTag, "enrollUsingOTP: sending final OTP registration request to server ...");

        return SdkHelpers.postRequest(callback, getPollUrl(), params);
    }

    private boolean handleRegisterationCommResult(CommResult result,         
            CommCallback callback,
            boolean notifyEnabled,
            boolean transEnabled,
            boolean onlineEnabled,
            boolean offlineEnabled,
            Identity identity) throws IdentityGuardMobileException {

        boolean enrolled = false;

        PlatformDelegate.logDebug(logTag, "handleRegisterationCommResult: checking result status ...");

        try {
            boolean tried = false;
            JSONObject jsonData = SdkHelpers.getJSONData(result, true);
            String status = jsonData.getString(PROTOCOL_STATUS);
            
            enrolled = SdkHelpers.isStatusOk(status);

            PlatformDelegate.logDebug(logTag, "handleRegisterationCommResult: status is: " + status + ", is success? " + enrolled);

            // The retry always goes through sendEnrollRequest with a default of 2, whichever
            // enroll request produced the first result.
            if (!enrolled && PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                tried = true;

                String bestCommonApiVersion = findHighestCommonApiVersion(
                        jsonData, 2);
                
                // Below version 4 the server is treated as not handling online or offline
                // transactions, so those flags are cleared before the retry.
                if(Integer.parseInt(bestCommonApiVersion) < 4) {
                    identity.setRegisteredForOnlineTransactions(false);
                    identity.setRegisteredForOfflineTransactions(false);
                }

                result = sendEnrollRequest(callback, notifyEnabled,
                        transEnabled, onlineEnabled, offlineEnabled,
                        bestCommonApiVersion, identity);
                jsonData = SdkHelpers.getJSONData(result, true);
                status = jsonData.getString(PROTOCOL_STATUS);
                enrolled = SdkHelpers.isStatusOk(status);
            }
            if (enrolled) {
                // On success the stored registration code is cleared, so later enroll requests do
                // not send it again.
                identity.clearRegistrationCode();
                identity.setRegisteredForTransactions(transEnabled);
                identity.setRegisteredForNotifications(notifyEnabled);
                // After any fallback attempt, online and offline registration stay false even if
                // the retry succeeds. Only a first-try success records them.
                identity.setRegisteredForOnlineTransactions(onlineEnabled && !tried);
                identity.setRegisteredForOfflineTransactions(offlineEnabled && !tried);
            } else {
                // Only these two statuses raise an exception. Any other failing status just
                // returns false. A JSONException is logged and also returns false, while other
                // exceptions reach the caller.
                if (status.equals(PROTOCOL_STATUS_ACTIVATION_CODE_EXPIRED)) {
                    throw new ActivationCodeExpiredException();
                } else if (status.equals(PROTOCOL_STATUS_UNAUTHORIZED)) {
                    throw new IdentityGuardMobileException(
                            "Unauthorized.");
                }
            }
        } catch (JSONException e) {
            PlatformDelegate.logError(logTag, "Error decoding registration response.", e);
        }

        return enrolled;
    }

    private MobileSecurityPolicy parseMobileSecurityPolicy(JSONObject jsonData, String serialNumber) 
            throws IdentityGuardMobileException {

        // create an instance of the mobile security policy and check if can be activated ...

        String securityPolicyString = jsonData.toString();
        MobileSecurityPolicy mobileSecurityPolicy = new MobileSecurityPolicy(securityPolicyString);

        // The whole enrollbegin response is handed to the policy parser. A disallowing policy
        // aborts with the status text "UnsecuredDevice".
        if(!mobileSecurityPolicy.isActivationOrUsageAllowed()) {
            PlatformDelegate.logInfo(logTag, "Policy does not allow for soft token with serial number "
                    + serialNumber + " to be activated on an unsecured device");
            throw new IdentityGuardMobileException(PROTOCOL_STATUS_UNSECURED_DEVICE);
        }

        // do a little check to ensure we have a context as need one
        if(context == null && mobileSecurityPolicy.getTeePolicy().isAtLeastRequired()) {
            PlatformDelegate.logInfo(logTag, "Context cannot be null if the TEE policy says REQUIRED.");
            throw TrustedEnvironmentNotSupportedException.unknown();
        }
        
        return mobileSecurityPolicy;
    }

    /**
     * Rethrows identity exceptions; any other exception is only logged.
     */
    private void rethrowIfIdentityException(Exception ex) throws IdentityGuardMobileException {
        // Only IdentityGuardMobileException and its subclasses propagate. Anything else is logged
        // and dropped.
        if (ex instanceof IdentityGuardMobileException) {
            throw (IdentityGuardMobileException) ex;
        }
        PlatformDelegate.logError(logTag, "Unexpected exception type", ex);
    }

    /**
     * Creates the transaction used to get a confirmation code.
     * 
     * @param txTxnId
     *            transaction id
     * @param identity
     *            the identity to get the code for
     * @return the transaction
     */
    private static Transaction createConfirmationTransaction(String txTxnId, Identity identity) {
        PlatformDelegate.logDebug(logTag, "createConfirmationCodeTransaction: txnId: " + txTxnId);
        Transaction trans = new Transaction();
        trans.setTransactionId(txTxnId);
        trans.setIdentityId(identity.getIdentityId());
        // The mode is fixed at CLASSIC and the only detail is the formatted serial, so the data
        // signed depends only on the txn id, identity and serial.
        trans.setTransactionMode(TransactionMode.CLASSIC);

        TransactionDetail detail = new TransactionDetail();
        detail.setDetail(TransactionProvider.PROTOCOL_SERIALNUMBER);

        String sn = identity.getSerialNumber();
        PlatformDelegate.logDebug(logTag, "SerNo: " + sn);

        // The serial is shown with a hyphen after the fifth character, for example "1234567890"
        // becomes "12345-67890". A serial shorter than five characters makes substring throw.
        String sn1 = sn.substring(0, 5);
        String sn2 = sn.substring(5);
        sn = sn1 + "-" + sn2;
        detail.setValue(sn);


        TransactionDetail details[] = new TransactionDetail[1];
        details[0] = detail;

        trans.setDetails(details);

        return trans;
    }

    private String getPollUrl() {
        // Every transaction command, including enroll and gettime, goes to this single endpoint.
        return serverUrl + "/txnpoll";
    }

    /**
     * Returns the associate transaction component API version for the given
     * serverUrl, or the default version 5 if none is cached/known.
     * 
     */
    private String getApiVersion() {
        String apiVersion = null;
        synchronized (apiVersionCache) {
            if (null != serverUrl) {
                apiVersion = (String) apiVersionCache.get(serverUrl);
            }
        }
        // The cache is static and keyed by serverUrl, so instances pointing at the same server
        // share one negotiated version. With no entry, or with a null serverUrl, the value is "5".
        return (null == apiVersion) ? Integer.toString(5) : apiVersion;
    }

    /**
     * Checks to see if the given JSONObject contains a list of API versions or
     * a single API version provided by the server. If either are found, then
     * the best common version is returned. If neither are found, then the
     * returned value is simply the string representation of the default API
     * level.
     * 
     * @param jsonData
     * @return the highest common version of the API or the default version
     */
    private String findHighestCommonApiVersion(JSONObject jsonData, int defaultVersion) {
        // Picks the highest version up to 5 from the server's list and stores it in the shared
        // cache for this serverUrl, so every later request to that URL uses it, from this instance
        // or any other. The "apiversion" key wins over "apiversions". Entries are split on commas
        // and not trimmed, so "3, 4" yields 3 because " 4" does not parse. For example "2,3,7"
        // gives 3. "7" alone, or no usable entry, gives defaultVersion. Only a null jsonData
        // returns the default without caching it.
        String bestCommonApiVersion;
        if (jsonData == null) {
            bestCommonApiVersion = Integer.toString(defaultVersion);
        } else {

            int bestCommon = -1;

            try {
                String serverApiVersions = null;

                if (jsonData.has(PROTOCOL_APIVERSION)) {
                    serverApiVersions = jsonData
                            .getString(PROTOCOL_APIVERSION);
                } else if (jsonData.has(PROTOCOL_APIVERSIONS_SUPPORTED)) {
                    serverApiVersions = jsonData
                            .getString(PROTOCOL_APIVERSIONS_SUPPORTED);
                }

                if (serverApiVersions == null) {
                    serverApiVersions = "" + defaultVersion;
                }

                for (String supportedApiVersion : serverApiVersions.split(",")) {
                    try {
                        int nSupportedApiVersion = Integer
                                .parseInt(supportedApiVersion);
                        // An entry above 5 is never chosen, even when it is the only one listed.
                        if (nSupportedApiVersion > bestCommon) {
                            // 5 is the highest supported API version
                            if (nSupportedApiVersion <= 5) {
                                bestCommon = nSupportedApiVersion;
                            }
                        }
                    } catch (NumberFormatException fe) {// swallow
                    }
                }
            } catch (JSONException je) {
            }

            if (bestCommon < 0) {
                bestCommon = defaultVersion;// use default
            }
            bestCommonApiVersion = String.valueOf(bestCommon);

            PlatformDelegate.logDebug(logTag, "Highest common API version "
                    + bestCommonApiVersion);
            // This caching is how a fallback sticks: after one downgraded request, getApiVersion
            // returns the downgraded value for this serverUrl.
            cacheApiVersion(bestCommonApiVersion);
        }
        return bestCommonApiVersion;
    }
    
    private void applyTransactionDetails(Transaction trans, JSONObject jsonData) throws Exception {
        // Details are replaced only when the reply carries transactioninfo. The optional text
        // fields become null when absent.
        if (jsonData.has(PROTOCOL_TRANSACTIONINFO)) {
            trans.setDetails(EncodingUtils.parseDetails(jsonData.getJSONArray(PROTOCOL_TRANSACTIONINFO)));
        }            
        trans.setAppName(jsonData.optString(PROTOCOL_APPNAME, null));
        trans.setSummary(jsonData.optString(PROTOCOL_SUMMARY, null));
        trans.setUserId(jsonData.optString(PROTOCOL_USERID, null));             
    }

    /**
     * Sets the context.
     * @param context The context to set.
     * @throws IdentityGuardMobileException
     */
    public void setContext(Context context) throws IdentityGuardMobileException {
        this.context = context;
        // The token manager is fetched again on every call, whatever context is passed.
        this.tokenManager = ThirdPartyTokenManagerFactory.getProvider(null);
    }

    /**
     * Provide a hint regarding the API version. Call
     * this before making any requests with this server.
     * 
     * @param newApiVersion
     */
    public void setApiVersion(String newApiVersion) {
        try {
            int nApiVersion = Integer.parseInt(newApiVersion);
            // Values above 5 are still cached, only with a warning. A non-numeric value is logged
            // and not cached.
            if (nApiVersion > 5) {
                PlatformDelegate.logWarning(logTag,
                        "API version provided for Transaction Component "
                                + serverUrl
                                + " is "
                                + nApiVersion
                                + ", and greater than the supported version 5");
            }
            cacheApiVersion(newApiVersion);
        } catch (NumberFormatException e) {
            PlatformDelegate
                    .logWarning(
                            logTag,
                            "Invalid API version number provided for Transaction Component "
                                    + serverUrl, e);
        }
    }

    /**
     * Caches the API version for this server URL.
     * 
     * @param newApiVersion
     */
    private synchronized void cacheApiVersion(String newApiVersion) {
        // With a null serverUrl nothing is cached, so getApiVersion keeps returning 5.
        if (null != serverUrl) {
            PlatformDelegate.logInfo(this.getClass().getSimpleName(),
                    "API version for Transaction Component " + serverUrl
                            + " set to " + newApiVersion);
            synchronized (apiVersionCache) {
                apiVersionCache.put(serverUrl, newApiVersion);
            }
        }
    }


    /**
     * @return time sync error message
     */
    public static String getTimeSyncErrorMessage() {
        return timeSyncErrorMessage;
    }

    /**
     * @param callback
     * @param windowSeconds
     * @return true if the server time and local time are within the
     *         windowSeconds value.
     * @throws IdentityGuardMobileException
     */
    public boolean validateDeviceTimeAgainstServerWithWindow(CommCallback callback,
            long windowSeconds) throws IdentityGuardMobileException {

        boolean ok = false;

        // The error message is static, so it is shared by all instances and holds the result of
        // the most recent check from any of them.
        TransactionProvider.timeSyncErrorMessage = null;

        // The window start is taken before the server request and the end after it, so request
        // time widens the window. With windowSeconds=30, the server time must fall between 30 s
        // before the request and 30 s after the reply.
        long windowBegin = System.currentTimeMillis() - (1000 * windowSeconds);
        Date serverTime = getServerTime(callback);

        // getServerTime returns null only when the status is not OK and fallback is disabled.
        // Other failures throw instead.
        if (serverTime == null) {
            TransactionProvider.timeSyncErrorMessage =
                    "Unable to get time from server.";
            PlatformDelegate.logError(logTag, timeSyncErrorMessage);
        } else {
            long serverMillis = serverTime.getTime();
            long windowEnd = System.currentTimeMillis()
                    + (1000 * windowSeconds);
            ok = serverMillis >= windowBegin && serverMillis <= windowEnd;
            if (!ok) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");

                String beginString = dateFormat.format(new Date(windowBegin));
                String endString = dateFormat.format(new Date(windowEnd));
                String serverString = dateFormat.format(serverTime);
                TransactionProvider.timeSyncErrorMessage = "Server time: "
                        + serverString + ", window start: " + beginString
                        + ", window end: " + endString;
            }
        }

        return ok;
    }

    /**
     * Generate a confirmation code from the transaction data.
     * 
     * @param identity
     *            the identity to get the code for
     * @param txn
     *            the transaction
     * @return the confirmation code
     * @throws IdentityGuardMobileException
     */
    public static String getConfirmationCode(Identity identity,
            Transaction txn) throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag, "getConfirmationCode3: enter ...");
        PlatformDelegate.logDebug(logTag, "AppNAme: " + txn.getAppName());
        PlatformDelegate.logDebug(logTag, "Identity: " + txn.getIdentityId());        
        PlatformDelegate.logDebug(logTag, "dataToSign: " + new String(txn.getDataToSign()));

        byte[] dataToSign = txn.getDataToSign();

        String ocra = null;

        ThirdPartyTokenManager thirdPartyProvider = identity.getTokenManagerInstance();
        // A third-party OTP provider, when present, takes precedence over the built-in OCRA
        // generator.
        OTPProvider provider =  (thirdPartyProvider != null) ? thirdPartyProvider.getOTPProvider() : null;

        if(provider != null) {
            ocra = provider.generateOcraResponse(identity, dataToSign, null);
        } else {
            // The built-in path picks the OCRA suite from the identity's OTP length and signs with
            // its seed.
            ocra = OneTimePasswordAlgorithm.generateOCRA(OcraSuite.ocraSuiteFromSpec(OcraSuite.ocraQASuiteForLength(identity.getOTPLength())),
                    identity.getSeed(), dataToSign, null);
        }
        return ocra;
    }

    /**
     * Generate a confirmation code from the transaction data.
     * 
     * @param identity the identity to get the code for
     * @param txTxnId the transaction ID for the transaction
     * @return the confirmation code
     * @throws IdentityGuardMobileException
     */
    public static String getConfirmationCode(Identity identity,
            String txTxnId) throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag, "getConfirmationCode(): enter");
        
        String ocra = null;
        
        // The signed data depends only on the txn id and identity. See
        // createConfirmationTransaction.
        Transaction txn =  createConfirmationTransaction(txTxnId, identity);
        
        PlatformDelegate.logDebug(logTag, "AppName: " + txn.getAppName() + ", Identity: " + txn.getIdentityId());

        byte[] dataToSign = txn.getDataToSign();

        ThirdPartyTokenManager thirdPartyProvider = identity.getTokenManagerInstance();
        OTPProvider provider =  (thirdPartyProvider != null) ? thirdPartyProvider.getOTPProvider() : null;
            
        if(provider != null) {
            ocra = provider.generateOcraResponse(identity, dataToSign, null);
        } else {
            ocra = OneTimePasswordAlgorithm.generateOCRA(OcraSuite.ocraSuiteFromSpec(OcraSuite.ocraQASuiteForLength(identity.getOTPLength())),
                                    identity.getSeed(), dataToSign, null);
        }
        return ocra;
    }

    /**
     * Checks whether the serial numbers is for Zaldedor.
     * @param identities List containing all the identities that the user has.
     * @return true if any of the serial numbers has the license. else false
     */
    public static boolean isLicenseAvailable(List identities){

        boolean isLicenseAvail = false;
        // serial numbers of the tokens holding a Zaldedor license.
        List serialForZaldedorLic = Arrays.asList(new String[] {"3468454891", "3283601221"});
        
        for (Iterator iterator = identities.iterator(); iterator.hasNext();) {
            // Every element must be an Identity, or the cast throws ClassCastException.
            Identity identity = (Identity) iterator.next();
                String serialNumber = identity.getSerialNumber();
                // If on the identity's serial number is on the list mentioned above then Identity holds zaldedor lic
                if(serialForZaldedorLic.contains(serialNumber)){
                    PlatformDelegate.logInfo(TransactionProvider.class.getName(), "Identity:" + serialNumber + " holds a Face license");
                    identity.setFaceLicenseAvailable(true);
                    isLicenseAvail = true;
                }
        }
        return isLicenseAvail;
    }
}

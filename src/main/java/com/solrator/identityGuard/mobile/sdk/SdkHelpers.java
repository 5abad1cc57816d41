package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and response plumbing of the transaction server protocol (TransactionProvider).
 */
class SdkHelpers {

    private static final String LOG_COMPONENT = SdkHelpers.class.getName();

    /**
     * @return a parameter table holding "cmd" and the given name/value pairs; pairs with a null
     *         value are left out
     */
    static Hashtable createTransactionParams(String command, String[]... pairs) {
        Hashtable params = new Hashtable();
        params.put(TransactionProvider.PROTOCOL_CMD, command);
        putTransactionParams(params, pairs);
        return params;
    }

    static void putTransactionParams(Hashtable params, String[]... pairs) {
        for (String[] pair : pairs) {
            if (pair[1] != null) {
                params.put(pair[0], pair[1]);
            }
        }
    }

    static void addAppSchemeTransactionParam(Hashtable params) {
        if (PlatformDelegate.getApplicationScheme() != null) {
            params.put(TransactionProvider.PROTOCOL_APP_SCHEME, PlatformDelegate.getApplicationScheme());
        }
    }

    /**
     * POSTs the parameters to the URL through the callback (the platform's when null).
     */
    static CommResult postRequest(CommCallback callback, String url, Hashtable params) throws IdentityGuardMobileException {
        CommRequest request = new CommRequest();
        request.setRequestURL(url);
        request.setParameters(params);
        if (callback == null) {
            callback = PlatformDelegate.getCommCallback();
        }
        return callback.post(request);
    }

    /**
     * @param result the server's response
     * @param log whether to write the response to the debug log
     * @return the JSON object of the response body
     */
    static JSONObject getJSONData(CommResult result, boolean log) throws JSONException, IdentityGuardMobileException {
        if (result == null || result.getData() == null) {
            throw new BadServerResponseException("The server returned no data.");
        }
        String body;
        try {
            body = new String(result.getData(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        if (log) {
            PlatformDelegate.logDebug(LOG_COMPONENT, "Server response: " + body);
        }
        return new JSONObject(body);
    }

    static boolean isStatusOk(String status) {
        return TransactionProvider.PROTOCOL_STATUS_OK.equalsIgnoreCase(status);
    }

    static boolean isStatusUnsupportedVersion(String status) {
        return TransactionProvider.PROTOCOL_STATUS_UNSUPPORTED_VERSION.equalsIgnoreCase(status);
    }

    static boolean isStatusInvalidCommand(String status) {
        return TransactionProvider.PROTOCOL_STATUS_INVALID_COMMAND.equalsIgnoreCase(status);
    }

    /**
     * @return true for the statuses that a retry at another API version may cure
     */
    static boolean isStatusShouldTryFallback(String status) {
        return isStatusUnsupportedVersion(status) || isStatusInvalidCommand(status);
    }

    static void checkMinApiVersion(String apiVersion, int minimum) throws IdentityGuardMobileException {
        int version;
        try {
            version = Integer.parseInt(apiVersion);
        } catch (NumberFormatException e) {
            throw new IdentityGuardMobileException("Invalid API version: " + apiVersion);
        }
        if (version < minimum) {
            throw new IdentityGuardMobileException("The server API version " + apiVersion + " is lower than the required " + minimum);
        }
    }

    static boolean isAnyNull(Object... values) {
        for (Object value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    static String toIntString(boolean value) {
        return value ? "1" : "0";
    }

    static boolean toIntBoolean(String value) {
        return "1".equals(value == null ? null : value.trim());
    }
}

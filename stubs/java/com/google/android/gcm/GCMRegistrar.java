/*
 * Stand-in for GCMRegistrar of Google's GCM client library (com.google.android.gcm, gcm.jar),
 * which no registry serves and whose push service is shut down. It keeps the registration id in
 * the app's preferences; "" means not registered. No push service answers on this device, so
 * register() leaves the app unregistered until a registration id is set.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Asks the push service for a registration id for the given senders. There is no push service
     * here, so the request goes nowhere and getRegistrationId stays "".
     */
    public static void register(Context context, String... senderIds) {
    }

    /**
     * @return the registration id, or "" if the app is not registered
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Stores the registration id that the push service delivered ("" to unregister).
     */
    public static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId)
                .putBoolean(PROPERTY_ON_SERVER, false).apply();
    }

    /**
     * @return whether the current registration id was sent to the app's server
     */
    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

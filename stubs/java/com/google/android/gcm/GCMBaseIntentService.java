/*
 * Stand-in for GCMBaseIntentService of the legacy Google Cloud Messaging client library (gcm.jar),
 * which no public Maven repository serves. Written from the app's GCMIntentService, which extends
 * it: the service takes the intents that the messaging receiver hands on, keeps the registration id
 * in GCMRegistrar and calls the callback that matches each one.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
    /** Registration result: extras "registration_id", "unregistered" or "error". */
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /** A message from the server. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds)
    {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * @return true to retry the failed operation later.
     */
    protected boolean onRecoverableError(Context context, String errorId)
    {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction()))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null)
            {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
            else if (unregistered != null)
            {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            }
            else if ("SERVICE_NOT_AVAILABLE".equals(error))
                onRecoverableError(context, error);
            else if (error != null)
                onError(context, error);
        }
        else if (ACTION_RECEIVE.equals(intent.getAction()))
        {
            onMessage(context, intent);
        }
    }
}

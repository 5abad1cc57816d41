/*
 * Stand-in for GCMBroadcastReceiver of the legacy Google Cloud Messaging client library (gcm.jar),
 * which no public Maven repository serves. Written from what the app needs: the push service's
 * broadcasts (a message, or a registration result) are handed on to the app's own
 * <package>.GCMIntentService, with the broadcast's action and extras.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The manifest's filter lets only the two actions of GCMBaseIntentService through.
        context.startService(new Intent(intent.getAction()).putExtras(intent)
                .setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}

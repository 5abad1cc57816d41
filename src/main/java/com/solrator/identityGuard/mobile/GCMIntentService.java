/*
 * Turns GCM callbacks into status bar notifications about pending transactions. Registration,
 * unregistration and error callbacks only log. onMessage parses the pushed intent into a
 * transaction ID and an identity ID and passes them to generateNotification. That method looks up
 * the identity and reads the vibrate, LED and sound preferences. For an identity flagged
 * unavailable, it posts a notification that opens TransactionList; otherwise it fetches the
 * transaction first and posts one that opens TransactionProcess. Parse and fetch failures are
 * logged and show nothing.
 */
package com.solrator.identityGuard.mobile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.TransactionNotificationParams;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Implement the GCMBaseIntentService to receive and act on GCM message
 * notifications.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Handed to GCMBaseIntentService as the sender ID by the no-argument constructor below.
	 */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String INSTANCE_ID = "instanceid";
	static final String NOTIFICATION = "notification";
	/**
	 * Nothing in this class changes this value, so every transaction notification is posted under
	 * 0 and replaces one still showing; the unavailable-identity notification uses the separate id
	 * 1.
	 */
	private static int notificationId = 0;

	public GCMIntentService() {
		super(SENDER_ID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context,
	 * java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		LogDelegate.logInfo(getClass().getName(),
				"Device registered.  Registration ID = " + registrationId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context,
	 * java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Both branches only log; the server-registration check only chooses the message.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			LogDelegate.logInfo(getClass().getName(),
					"Device unregistered.  Registartion ID = "
							+ registrationId);
		} else {
			LogDelegate
					.logInfo(getClass().getName(),
							"Device not registered on server. Ignoring unregister callback.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			// An intent that cannot be parsed throws IdentityGuardMobileException, which is caught
			// below, so no notification is built for it.
			TransactionNotificationParams params = PlatformDelegate
					.parseTransactionNotification(intent);
			generateNotification(context, params.getTransactionId(),
					params.getIdentityId());
		} catch (IdentityGuardMobileException e) {
			LogDelegate.logError(getClass().getName(),
					"Error parsing notification.", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context,
	 * java.lang.String)
	 */
	@Override
	protected void onError(Context context, String errorId) {
		LogDelegate.logError(getClass().getName(), "Received error: " + errorId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.android.gcm.GCMBaseIntentService#onRecoverableError(android.content
	 * .Context, java.lang.String)
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		LogDelegate.logInfo(getClass().getName(),
				"Received recoverable error: " + errorId);
		// Logs, then leaves the retry decision to the base class.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Generates a status bar notification. If the user has elected to
	 * receive vibrations and/or flashing lights, those settings are applied
	 * too.
	 * 
	 * @param txnId
	 *            ID of the new pending transaction.
	 * @param identityInstanceId
	 *            ID of the identity that has the pending transaction.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification(Context context, String txnId,
			String identityInstanceId) {

		// Get the icon ID of the entrust logo
		int entrustLogoId = R.drawable.entrust_notify;

		// Preferences are read fresh for each message, so a changed setting applies to the next
		// notification.
		boolean vibrate = PreferencesManager.getInstance(
				getApplicationContext()).getNotificationVibrate();

		boolean led = PreferencesManager.getInstance(getApplicationContext())
				.getNotificationLed();

		// Only vibration and lights are folded in. For example, vibrate on and LED off gives
		// DEFAULT_VIBRATE, and both off gives 0. DEFAULT_SOUND is never set, so the explicit sound
		// set later is the one played.
		int defaults = 0;
		defaults = vibrate ? (defaults | Notification.DEFAULT_VIBRATE)
				: defaults;
		defaults = led ? (defaults | Notification.DEFAULT_LIGHTS) : defaults;

		// This lookup can also return a deleted identity. A null result or a deleted identity is
		// only logged, and just a live identity reaches the notification code.
		TokenIdentity identity = Identities.getInstance().getByIdOrDeletedId(
				identityInstanceId);
		if (identity == null) {
			LogDelegate
					.logWarning(getClass().getName(),
							"Could not find the required identity to deliver notification.");
		} else if (identity.getIsDeleted()) {
			LogDelegate.logWarning(getClass().getName(),
					"Attempt to send notification to a deleted identity.");
		} else {
			LogDelegate.logDebug(getClass().getName(),
					"New transaction for identity: " + identity.getName());

			// Both the availability check and the fetch can throw IdentityGuardMobileException;
			// either one ends here without a notification.
			try {
				// First check if this identity is unsecured
				if (TransactionManager.getInstance().isIdentityUnavailable(
						this, identityInstanceId, txnId)) {
					// NotificationCompat.Builder.build() works on every API level this service
					// runs on.
					Intent notifyIntent = new Intent(this,
							TransactionList.class);
					// The "unsecured" extra tells TransactionList how it was opened; NEW_TASK lets
					// the start proceed from this non-activity context.
					notifyIntent.putExtra("unsecured", Boolean.TRUE);
					notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 here and 1 in the other branch keep the two PendingIntents
					// distinct, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one
					// still held by an earlier notification.
					PendingIntent intent = PendingIntent.getActivity(context,
							0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Build the notification
					Notification notification = new NotificationCompat.Builder(
							context)
							.setTicker(
									getString(R.string.unsecured_device_transaction_notification))
							.setSmallIcon(R.drawable.entrust_notify)
							.setWhen(System.currentTimeMillis())
							.setContentIntent(intent)
							.setContentText(
									getString(R.string.unsecured_device_transaction_notification))
							.setContentTitle(
									getString(R.string.notification_title))
							.build();
					// Removes the notification once the user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					// The stored preference string is parsed into the sound Uri; defaults are
					// assigned after this, so the custom sound is not overridden.
					Uri notificationSound = Uri.parse(PreferencesManager
							.getInstance(getApplicationContext())
							.getNotificationSound());

					notification.sound = notificationSound;

					// Apply the user's preferred notification settings
					notification.defaults = defaults;
					// Display the notification
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// A fixed id of 1 means repeated unavailable-identity alerts replace each
					// other rather than stacking.
					nm.notify(1, notification);
				} else {
					// Only notify when the pending transaction could be
					// fetched. The intent brings an existing task to the
					// front.
					if (TransactionManager.getInstance().fetchTransaction(this,
							identityInstanceId, txnId)) {
						Intent notifyIntent = new Intent(this,
								TransactionProcess.class);
						// TransactionProcess reads this extra to know which fetched transaction to
						// show.
						notifyIntent.putExtra("txnid",
								txnId);
						notifyIntent.addCategory("challenge notification");
						// CLEAR_TOP with SINGLE_TOP reuses a running TransactionProcess, which
						// then receives the new txnid through onNewIntent.
						notifyIntent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP |
										Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// With FLAG_UPDATE_CURRENT, an existing PendingIntent for request code 1
						// gets the newest txnid, so tapping an older notification opens the latest
						// transaction.
						PendingIntent intent = PendingIntent.getActivity(this,
								1, notifyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						// Build the notification
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
								this);
						notificationBuilder.setSmallIcon(entrustLogoId);
						notificationBuilder
								.setContentTitle(getString(R.string.notification_title));
						if (identity != null) {
							notificationBuilder.setContentText(getString(
									R.string.notification_content_identity,
									identity.getName()));
						}
						notificationBuilder.setContentIntent(intent);
						notificationBuilder.setAutoCancel(true);
						// Same vibrate/LED mask as the other branch, applied through the builder
						// rather than on the built Notification.
						notificationBuilder.setDefaults(defaults);
						notificationBuilder.setColor(context.getResources().getColor(R.color.entrust_accent));

						Uri notificationSound = Uri.parse(PreferencesManager
								.getInstance(getApplicationContext())
								.getNotificationSound());

						notificationBuilder.setSound(notificationSound);

						// Build the Notification object and display it
						LogDelegate.logDebug(getClass().getName(),
								"Display notification.");
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// The builder is only turned into a Notification here, after every setting
						// above has been applied.
						notificationManager.notify(notificationId, notificationBuilder.build());
					}
				}
			} catch (IdentityGuardMobileException e) {
				// The transaction is not fetched or shown, so no notification is posted for this
				// message.
				LogDelegate
						.logError(getClass().getName(),
								"Failed to retrieve transaction.  Not displaying transaction notification.",
								e);
			}
		}
	}
}

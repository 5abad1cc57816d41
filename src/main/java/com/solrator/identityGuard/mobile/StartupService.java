/*
 * An IntentService that handles "startup" and "poll" commands on its worker thread. Startup makes
 * sure a GCM registration exists, polls transactions, increments the poll counter, and refreshes
 * identities only when no transaction is pending. Poll only polls and increments the counter.
 * Static helpers, synchronized on the class, keep one notification that shows the pending
 * transaction count. The poll counter, together with wait and notifyAll, lets other threads block
 * until the next poll finishes.
 */
package com.solrator.identityGuard.mobile;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.google.android.gcm.GCMRegistrar;

@SuppressWarnings("nls")
public class StartupService extends IntentService
{
	/**
	 * The only notification id used, so each update replaces the previous notification and cancel
	 * removes it.
	 */
	private static int					MOOD_NOTIFICATIONS	= 0;
	/**
	 * Written by updateTransactionNotification and read by the startup command to decide whether
	 * to skip refreshing identities.
	 */
	private static boolean				sHasPendingTxns		= false;

	private static NotificationManager	mNM					= null;

	private static Counter				mPollCounter		= new Counter();

	public StartupService()
	{
		super("StartupService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cmd = intent.getStringExtra("cmd");
		if (cmd != null)
		{
			if (cmd.equals("startup"))
			{
				String gcmRegistrationId = GCMRegistrar.getRegistrationId(this);
				// Registers only when no registration id is stored, meaning it is null or empty.
				if (gcmRegistrationId == null || gcmRegistrationId.length() == 0)
				{
					// The GCM sender id of the project.
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}

				// Polling runs before the pending check below, so sHasPendingTxns reflects this
				// poll.
				pollTransactions(this);
				StartupService.incrementPollCounter();

				try
				{
					if (!sHasPendingTxns)
						Identities.refreshAll(getApplicationContext());
				}
				catch (IdentityGuardMobileException e)
				{
					LogDelegate.logError(getClass().getName(), "Error refreshing identities.", e);
				}
			}
			else if (cmd.equals("poll"))
			{
				pollTransactions(this);
				StartupService.incrementPollCounter();
			}
		}
	}

	/**
	 * Synchronized on the class, so polls, fetches and notification updates from different threads
	 * run one at a time. The notification is updated even when polling throws.
	 */
	static synchronized void pollTransactions(Context context)
	{
		try
		{
			TransactionManager.getInstance().pollAll(context);
		}
		catch (IdentityGuardMobileException e)
		{
			LogDelegate.logError(StartupService.class.getName(), "Error polling for transactions.", e);
		}
		updateTransactionNotification(context);
	}

	static synchronized void fetchTransaction(Context context, String instanceid, String txnid)
	{
		try
		{
			// The notification is updated only when fetchTransaction returns true.
			if (TransactionManager.getInstance().fetchTransaction(context, instanceid, txnid))
			{
				updateTransactionNotification(context);
			}
		}
		catch (IdentityGuardMobileException e)
		{
			LogDelegate.logError(StartupService.class.getName(), "Error fetching the specified transaction.", e);
		}
	}

	static synchronized void updateTransactionNotification(Context context)
	{
		// Counts transactions with status 0. For example, 1 shows the singular text, 3 shows the
		// plural text formatted with 3, and 0 cancels the notification.
		int numPending = TransactionManager.getInstance().getTransactionCountByStatus(0);
		if (numPending == 1)
		{
			sHasPendingTxns = true;
			showNotification(context, MOOD_NOTIFICATIONS, context.getString(R.string.newtransaction));
		}
		else if (numPending > 1)
		{
			sHasPendingTxns = true;
			showNotification(context, MOOD_NOTIFICATIONS, context.getString(R.string.newtransactions, numPending));
		}
		else
		{
			sHasPendingTxns = false;
			getNotificationManager(context).cancel(MOOD_NOTIFICATIONS);
		}
	}

	private static void showNotification(Context context, int moodId, String text)
	{
		Intent intent = new Intent(context, TransactionPending.class);
		intent.putExtra("status", 0);
		// With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused and its
		// extras are replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context)
				.setTicker(text)
				.setSmallIcon(R.drawable.entrust_notify)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setContentText(text)
				.setContentTitle(text)
				.build();

		getNotificationManager(context).notify(MOOD_NOTIFICATIONS, notification);
	}

	private static NotificationManager getNotificationManager(Context context)
	{
		// Cached from the first context passed in and reused by all later calls.
		if (mNM == null)
			mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		return mNM;
	}

	/**
	 * Serves as both the lock and the value holder for the poll counter.
	 */
	private static class Counter
	{
		long	count		= 0;
	}

	/**
	 * Returns after the next incrementPollCounter calls notifyAll, or throws when interrupted. It
	 * does not check the count, so a caller can compare getPollCounter before and after.
	 */
	static void waitPollCounter() throws InterruptedException
	{
		synchronized (mPollCounter)
		{
			mPollCounter.wait();
		}
	}

	static long getPollCounter()
	{
		synchronized (mPollCounter)
		{
			return mPollCounter.count;
		}
	}

	static void incrementPollCounter()
	{
		synchronized (mPollCounter)
		{
			mPollCounter.count++;
			mPollCounter.notifyAll();
		}
	}
}

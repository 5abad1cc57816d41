/*
 * Shows a splash screen while a background thread waits three seconds, or less if the user touches
 * the screen. Then it resets startup state, checks identities, starts StartupService with the
 * "startup" command, initializes idle management, opens the first screen and finishes. The first
 * screen is chosen in this order: adding an identity when there are none and the device is not
 * rooted; the OTP screen for the only identity if it is allowed; the OTP screen for an allowed
 * default identity; otherwise the main screen.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.TokenIdentity;

import java.util.concurrent.atomic.AtomicBoolean;

public class Splash extends Activity
{
	/**
	 * Static, so other classes can read it through isFirstEntry. It is set to true while the
	 * startup work runs and to false just before the first screen opens.
	 */
	private static boolean	firstEntry	= true;

	private Thread			splasher;
	private AtomicBoolean	done		= new AtomicBoolean();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Do the work on a non-UI thread.
		splasher = new Thread() {

			@Override
			public void run()
			{
				try
				{
					// Show the introduction for a few seconds before continuing
					sleep(3000L);
					// Set only after the full sleep completes. An interrupt from onStop leaves
					// done false, so the startup work is skipped. A touch sets done to true before
					// interrupting, so the work runs early.
					done.set(true);
				}
				catch (Exception e)
				{
					/* Ignore */
				}

				if (done.get())
				{
					setFirstEntry(true);

					Util.setAppRunningAndPinRequired(false);

					// Clear the status flag so we can check every identity.
					Identities.getInstance().clearTimeChecked();

					// Verify Identities
					SecurityPolicyUtil.getInstance().checkIdentityStatus();

					// Start the service that handles GCM registrations.  This should be done
					// before refreshAll is called so we don't miss any data shortly after startup.
					Intent intent = new Intent(Splash.this, StartupService.class);
					intent.putExtra("cmd", "startup");
					startService(intent);

					// Startup idle management.
					IdleManager.init();

					setFirstEntry(false);
					initialPage();
					finish();
				}
			}
		};
		splasher.start();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Leaving the splash screen before the delay ends stops the thread without doing the
		// startup work, unless a touch already set done.
		splasher.interrupt();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// compareAndSet lets only the first touch interrupt the thread. Later touches, and touches
		// after the delay has finished, do nothing.
		if (done.compareAndSet(false, true))
			splasher.interrupt();
		return true;
	}

	static boolean isFirstEntry()
	{
		return firstEntry;
	}

	static void setFirstEntry(boolean value)
	{
		firstEntry = value;
	}

	private void initialPage()
	{
		int size = Identities.getInstance().size();
		TokenIdentity defaultId = Identities.getInstance().getDefaultIdentity(this.getApplicationContext());
		EntrustIdentityGuardMobile.init();

		boolean idSelected = false;
		// A rooted device with no identities skips the add screen. It then falls through to the
		// default-identity check and, when there is no default identity, to the main screen.
		if ((size == 0) && !SecurityPolicyUtil.getInstance().isDeviceRooted())
		{
			startActivityForResult(new Intent(AddIdentity.class.getName()), RequestCode.ADD_ID);
			idSelected = true;
		}
		else if (size == 1)
		{
			TokenIdentity id = Identities.getInstance().iterator().next();
			if (id.getBaseIdentity().isActivationOrUsageAllowed())
			{
				startActivityForResult(getOtpIntent(id), RequestCode.OTP_RESPONSE);
				idSelected = true;
			}
		}
		else if (defaultId != null && !defaultId.equals(this.getString(R.string.none)) && defaultId.getBaseIdentity().isActivationOrUsageAllowed())
		{
			startActivityForResult(getOtpIntent(defaultId), RequestCode.OTP_RESPONSE);
			idSelected = true;
		}

		if (!idSelected)
		{
			startActivity(new Intent(EntrustIdentityGuardMobile.class.getName()));
		}
	}

	private Intent getOtpIntent(TokenIdentity id)
	{
		Intent result = new Intent();
		result.setClass(this, OTPResponse.class);
		result.putExtra("idname", id.getName());
		return result;
	}
}

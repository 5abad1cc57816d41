/*
 * A lazily created singleton. When it is first built, it records whether the device counts as
 * rooted, with emulators excluded, and logs once whether each identity is allowed.
 * getIdentitiesNotAllowed recomputes the list of disallowed identity names on every call, without
 * logging. getInstance is synchronized on the class, and checkIdentityStatus and checkIdentities
 * are synchronized on the instance.
 */
package com.solrator.identityGuard.mobile;

import android.os.Build;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

import java.util.ArrayList;

/**
 * This is a simple utility to cache security policy.
 */
public class SecurityPolicyUtil
{
	private static final String		LOG_COMPONENT	= SecurityPolicyUtil.class.getName();

	private static SecurityPolicyUtil	sSecurityPolicyUtil	= null;

	/**
	 * Makes the logging pass in checkIdentityStatus run only once per instance, even though Splash
	 * calls it again after getInstance has already run it.
	 */
	private boolean					checkedStatus		= false;
	private boolean					isRooted			= false;

	private SecurityPolicyUtil()
	{
		// do nothing
	}

	/**
	 * Both checks run inside this synchronized method, so the first caller does the work and every
	 * later caller sees the stored result.
	 */
	public static synchronized SecurityPolicyUtil getInstance()
	{
		if (sSecurityPolicyUtil == null)
		{
			sSecurityPolicyUtil = new SecurityPolicyUtil();
			sSecurityPolicyUtil.testIsDeviceSecure();
			sSecurityPolicyUtil.checkIdentityStatus();
		}

		return sSecurityPolicyUtil;
	}

	public boolean isDeviceRooted()
	{
		return isRooted;
	}

	public synchronized void checkIdentityStatus()
	{
		if (!checkedStatus)
		{
			checkIdentities(true);
			checkedStatus = true;
		}
	}

	public ArrayList<String> getIdentitiesNotAllowed()
	{
		return checkIdentities(false);
	}

	private void testIsDeviceSecure()
	{
		isRooted = false;
		// A rooted report is ignored when the build looks like an emulator.
		if (PlatformDelegate.isDeviceRooted())
		{
			if (testIsSimulator())
			{
				LogDelegate.logInfo(getClass().getName(), "Checking the secured status of the device; this is a simulator");
			}
			else
			{
				isRooted = true;
			}
		}

		LogDelegate.logInfo(getClass().getName(), "Checking the secured status of the device; rooted? " + isRooted);
	}

	private boolean testIsSimulator()
	{
		// All three case-sensitive checks must match. For example, brand "generic", model "Android
		// SDK" and product "sdk_phone" count as an emulator, but the same model and product under
		// another brand do not.
		return (Build.BRAND.contains("generic") && Build.MODEL.contains("SDK") && Build.PRODUCT.contains("sdk"));
	}

	/**
	 * Returns the names of identities whose base identity disallows activation or usage. The list
	 * is empty when Identities.getInstance() is null or when every identity is allowed.
	 */
	private synchronized ArrayList<String> checkIdentities(boolean log)
	{
		ArrayList<String> notAlloweds = new ArrayList<String>();
		Identities identities = Identities.getInstance();
		if (identities != null)
		{
			for (TokenIdentity id : identities.values())
			{
				boolean allowed = id.getBaseIdentity().isActivationOrUsageAllowed();
				if (!allowed)
				{
					notAlloweds.add(id.getName());
				}
				if (log)
				{
					LogDelegate.logInfo(LOG_COMPONENT, "Is [identity=" + id.getName() + "] "
						+ "with [serial-number=" + id.getBaseIdentity().getSerialNumber() + "] allowed? " + allowed);
				}
			}
		}

		return notAlloweds;
	}
}

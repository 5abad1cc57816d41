package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;

/**
 * The device data that DeviceKeyManager binds the storage key to, under the names it uses.
 */
public class DeviceKeyHelper extends DeviceData
{
	public DeviceKeyHelper(Context c)
	{
		super(c);
	}

	/**
	 * Uses the identifiers that the stored usage flags enable.
	 */
	public void updateUsage(byte[] usage)
	{
		setUsage(usage);
	}

	/**
	 * Enables every identifier found on this device.
	 */
	public void regenerate()
	{
		setUsage();
	}

	public byte[] getDeviceData()
	{
		return getData();
	}
}

/*
 * Gathers device identifiers (Android ID, system serial, telephony device ID, and the build
 * manufacturer, model and product) as UTF-8 or hex-decoded bytes, dropping any that are absent,
 * empty, placeholder-like or that throw while being read. A usage array of on/off flags then
 * selects which of them are joined, in a fixed order, into the byte sequence returned by getData.
 * getData and getUsage return null until one of the setUsage overloads has run. getOffset
 * separately derives a small number from the Android ID.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.lang.reflect.Method;
import java.math.BigInteger;

public class DeviceData
{
	/**
	 * Marks the version in slot 0 and each enabled source in slots 1 to 6; any other value counts
	 * as off.
	 */
	private static final byte USAGE_ON = (byte) 1;

	/**
	 * Only slots 0 through 6 are ever set or read; slots 7 to 15 stay zero.
	 */
	private static final int USAGE_LENGTH = 16;

	private static final byte ZERO_BYTE = 0;

	private static final byte[] STATIC_ANDROID_ID_BYTES = new byte[] { (byte) 0x97, (byte) 0x74, (byte) 0xd5, (byte) 0x6d, (byte) 0x68, (byte) 0x2e, (byte) 0x54, (byte) 0x9c };

	private static final byte ZERO_STRING_BYTE = (byte) 48;

	/**
	 * Null until a setUsage overload runs; afterwards it holds the enabled sources' bytes, joined
	 * end to end.
	 */
	private byte[] m_data;

	/**
	 * Holds the array exactly as passed to setUsage(byte[]), including flags whose source turned
	 * out to be missing.
	 */
	private byte[] m_usage;

	//hex string
	private String m_androidID;

	//bytes of androidID
	private byte[] m_androidIDBytes;

	private String m_serial;

	private byte[] m_serialBytes;

	private String m_telephonyDeviceID;

	private byte[] m_telephonyDeviceIDBytes;

	private String m_buildManufacturer;

	private byte[] m_buildManufacturerBytes;

	private String m_buildModel;

	private byte[] m_buildModelBytes;

	private String m_buildProduct;

	private byte[] m_buildProductBytes;

	public DeviceData(Context c)
	{
		try
		{
			m_androidID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (m_androidID != null)
			{
				// An empty result, or one that ClientUtils.bytesEqual matches against the zero
				// byte or the fixed table, is treated as missing.
				m_androidIDBytes = ClientUtils.convertHexStringToByteArray(m_androidID);
				if (m_androidIDBytes.length == 0)
				{
					m_androidID = null;
					m_androidIDBytes = null;
				}

				//Some androids return 0, some return a constant value.
				if (ClientUtils.bytesEqual(m_androidIDBytes, ZERO_BYTE) || ClientUtils.bytesEqual(m_androidIDBytes, STATIC_ANDROID_ID_BYTES))
				{
					m_androidID = null;
					m_androidIDBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			m_androidID = null;
			m_androidIDBytes = null;
		}

		try
		{
			// The serial is read by reflection, so a missing class or method lands in the catch
			// and leaves the serial null.
			Class<?> C = Class.forName("android.os.SystemProperties");
			Method get = C.getMethod("get", String.class);
			m_serial = (String) (get.invoke(C, "ro.serialno"));
			if (m_serial != null)
			{
				m_serialBytes = m_serial.getBytes("UTF-8");
				if (m_serialBytes.length == 0)
				{
					m_serial = null;
					m_serialBytes = null;
				}

				if (ClientUtils.bytesEqual(m_serialBytes, ZERO_STRING_BYTE))
				{
					m_serial = null;
					m_serialBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			m_serial = null;
			m_serialBytes = null;
		}

		try
		{
			// Any exception here, including a null manager, leaves the telephony ID null.
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			m_telephonyDeviceID = tm.getDeviceId();
			if (m_telephonyDeviceID != null)
			{
				m_telephonyDeviceIDBytes = m_telephonyDeviceID.getBytes("UTF-8");
				if (m_telephonyDeviceIDBytes.length == 0)
				{
					m_telephonyDeviceID = null;
					m_telephonyDeviceIDBytes = null;
				}

				if (ClientUtils.bytesEqual(m_telephonyDeviceIDBytes, ZERO_STRING_BYTE))
				{
					m_telephonyDeviceID = null;
					m_telephonyDeviceIDBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			m_telephonyDeviceID = null;
			m_telephonyDeviceIDBytes = null;
		}

		try
		{
			// Build fields are dropped only when empty; unlike the other sources, they get no
			// placeholder check.
			m_buildManufacturer = android.os.Build.MANUFACTURER;
			if (m_buildManufacturer != null)
			{
				m_buildManufacturerBytes = m_buildManufacturer.getBytes("UTF-8");
				if (m_buildManufacturerBytes.length == 0)
				{
					m_buildManufacturer = null;
					m_buildManufacturerBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			m_buildManufacturer = null;
			m_buildManufacturerBytes = null;
		}

		try
		{
			m_buildModel = android.os.Build.MODEL;
			if (m_buildModel != null)
			{
				m_buildModelBytes = m_buildModel.getBytes("UTF-8");
				if (m_buildModelBytes.length == 0)
				{
					m_buildModel = null;
					m_buildModelBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			m_buildModel = null;
			m_buildModelBytes = null;
		}

		try
		{
			m_buildProduct = android.os.Build.PRODUCT;
			if (m_buildProduct != null)
			{
				m_buildProductBytes = m_buildProduct.getBytes("UTF-8");
				if (m_buildProductBytes.length == 0)
				{
					m_buildProduct = null;
					m_buildProductBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			m_buildProduct = null;
			m_buildProductBytes = null;
		}

	}

	public int getOffset()
	{
		BigInteger b;
		// Without a usable Android ID the offset falls back to 1.
		if (m_androidID == null)
		{
			b = BigInteger.ONE;
		}
		else
		{
			b = new BigInteger(m_androidID, 16);
		}
		// BigInteger.mod never returns a negative value, so the result is 0 to 3 and depends only
		// on the last hex digit; for example, an ID ending in "3e" gives 0x3e = 62, and 62 mod 4 =
		// 2.
		return (int) (b.mod(BigInteger.valueOf(4)).longValue());
	}

	public byte[] getUsage()
	{
		return m_usage;
	}

	public void setUsage()
	{
		byte[] usage = new byte[USAGE_LENGTH];
		// Slot 0 is always set so that setUsage(byte[]) accepts the array as a known version.
		usage[0] = USAGE_ON;
		if (m_androidIDBytes != null)
		{
			usage[1] = USAGE_ON;
		}
		if (m_serialBytes != null)
		{
			usage[2] = USAGE_ON;
		}
		if (m_telephonyDeviceIDBytes != null)
		{
			usage[3] = USAGE_ON;
		}
		if (m_buildManufacturerBytes != null)
		{
			usage[4] = USAGE_ON;
		}
		if (m_buildModelBytes != null)
		{
			usage[5] = USAGE_ON;
		}
		if (m_buildProductBytes != null)
		{
			usage[6] = USAGE_ON;
		}
		setUsage(usage);
	}

	/**
	 * The array needs at least seven slots and USAGE_ON in slot 0, or an exception is thrown
	 * before any field changes; a flag whose source is missing is skipped without error.
	 */
	public void setUsage(byte[] usage)
	{
		int length = 0;
		boolean androidIDEnabled = false;
		boolean serialEnabled = false;
		boolean telephonyDeviceIDEnabled = false;
		boolean buildManufacturerEnabled = false;
		boolean buildModelEnabled = false;
		boolean buildProductEnabled = false;

		if (usage[0] != USAGE_ON)
		{
			throw (new RuntimeException("Unknown usage version " + usage[0]));
		}

		// The first pass adds up the lengths so that data can be allocated exactly; for example,
		// an 8-byte Android ID plus a 5-byte model gives length 13.
		if ((usage[1] == USAGE_ON) && (m_androidIDBytes != null))
		{
			androidIDEnabled = true;
			length += m_androidIDBytes.length;
		}

		if ((usage[2] == USAGE_ON) && (m_serialBytes != null))
		{
			serialEnabled = true;
			length += m_serialBytes.length;
		}

		if ((usage[3] == USAGE_ON) && (m_telephonyDeviceIDBytes != null))
		{
			telephonyDeviceIDEnabled = true;
			length += m_telephonyDeviceIDBytes.length;
		}

		if ((usage[4] == USAGE_ON) && (m_buildManufacturerBytes != null))
		{
			buildManufacturerEnabled = true;
			length += m_buildManufacturerBytes.length;
		}

		if ((usage[5] == USAGE_ON) && (m_buildModelBytes != null))
		{
			buildModelEnabled = true;
			length += m_buildModelBytes.length;
		}

		if ((usage[6] == USAGE_ON) && (m_buildProductBytes != null))
		{
			buildProductEnabled = true;
			length += m_buildProductBytes.length;
		}

		byte[] data = new byte[length];
		int spot = 0;
		// The second pass copies in the fixed order Android ID, serial, telephony ID,
		// manufacturer, model, product; in the example the ID fills bytes 0 to 7 and the model
		// fills bytes 8 to 12.
		if (androidIDEnabled)
		{
			System.arraycopy(m_androidIDBytes, 0, data, spot, m_androidIDBytes.length);
			spot += m_androidIDBytes.length;
		}

		if (serialEnabled)
		{
			System.arraycopy(m_serialBytes, 0, data, spot, m_serialBytes.length);
			spot += m_serialBytes.length;
		}

		if (telephonyDeviceIDEnabled)
		{
			System.arraycopy(m_telephonyDeviceIDBytes, 0, data, spot, m_telephonyDeviceIDBytes.length);
			spot += m_telephonyDeviceIDBytes.length;
		}

		if (buildManufacturerEnabled)
		{
			System.arraycopy(m_buildManufacturerBytes, 0, data, spot, m_buildManufacturerBytes.length);
			spot += m_buildManufacturerBytes.length;
		}

		if (buildModelEnabled)
		{
			System.arraycopy(m_buildModelBytes, 0, data, spot, m_buildModelBytes.length);
			spot += m_buildModelBytes.length;
		}

		if (buildProductEnabled)
		{
			System.arraycopy(m_buildProductBytes, 0, data, spot, m_buildProductBytes.length);
			spot += m_buildProductBytes.length;
		}

		// Both fields are assigned only after the data is fully built, so they always describe the
		// same call.
		m_usage = usage;
		m_data = data;
	}

	public byte[] getData()
	{
		return m_data;
	}
}

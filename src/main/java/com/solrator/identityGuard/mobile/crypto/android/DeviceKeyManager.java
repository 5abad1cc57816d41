/*
 * Holds one process-wide instance that derives a 16-byte AES key, plus alternative keys, from
 * device data and a 16-byte salt kept in the file key1storage. init must supply a Context before
 * the first getInstance, which builds the instance once with the given iteration count. reinit
 * deletes the file and drops the instance, so the next getInstance creates a new salt. The file
 * has five rows: row 0 holds usage bytes whose first byte must be 1, and the salt is spread over
 * rows 1 to 4 at positions chosen by the DeviceKeyHelper offset.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.crypto.Base64Codec;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the device AES key from a stored salt and the device data.
 * When no stored salt can be loaded, a new salt is generated, mixed with
 * random filler bytes and written to "key1storage".
 */
public class DeviceKeyManager {
	public static final int DERIVED_KEY_LENGTH = 16;
	public static final int KEY_SIZE = 8 * DERIVED_KEY_LENGTH;

	private static final byte[] salt = new byte[]{
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
	};

	private static Context appContext = null;

	private SecretKey key;
	/**
	 * Index 0 holds the platform-derived key and index 1 holds the built-in Pbkdf2 key; see
	 * deriveFallbackKeys.
	 */
	private SecretKey[] fallbackKeys;

	private static DeviceKeyManager instance = null;

	private DeviceKeyManager(int iterations) throws Exception
	{
		DeviceKeyHelper dkh = new DeviceKeyHelper(appContext);
		byte[] deviceData;
		int mOffset = dkh.getOffset();
		byte[] salt_buffer;
		// try to recover the salt
		try {
			// A missing file is skipped silently, and any other failure, including an unknown
			// usage byte, is logged. In either case key stays null, and a new salt is generated
			// below.
			byte[][] salt_store = FileUtils.readDataFromFile(appContext, "key1storage", 5);
			// check stored data
			byte usage[] = salt_store[0];
			if (usage[0] == 1) {
				salt_buffer = new byte[16];
				int s2Index = 0;
				// Reads every fourth byte from the offset in each of rows 1 to 4; with an offset
				// of 1, those are positions 1, 5, 9 and 13, so four rows yield the 16 salt bytes.
				for (int i = 1; i < 5; i++) {
					int s1index = mOffset;
					while (s1index < 16) {
						salt_buffer[s2Index] = salt_store[i][s1index];
						s1index += 4;
						++s2Index;
					}
				}
				dkh.updateUsage(usage);
				deviceData = dkh.getDeviceData();
				byte[] secret = Base64Codec.encode(salt, deviceData);
				this.key = deriveKey(secret, salt_buffer, iterations, DERIVED_KEY_LENGTH);
				this.fallbackKeys = deriveFallbackKeys(secret, salt_buffer, iterations, DERIVED_KEY_LENGTH);
			}
			else
                throw new Exception("Unknown usage version "+usage[0]);
		}
		catch(FileNotFoundException fnf)
		{
			//Not previously written - continue
		}
		catch (Exception e) {
            Log.e(this.getClass().getName(), "Error loading Salt information.", e);
		}

		// Also reached when the stored salt loaded but derivation returned a null key.
		if(this.key == null)
		{
			try
			{
				SecureRandom secureRandom = new SecureRandom();
				salt_buffer = new byte[KEY_SIZE / 8];
				secureRandom.nextBytes(salt_buffer);
				// Each of the four rows takes 4 salt bytes and 12 filler bytes, so 48 filler bytes
				// fill the remaining positions.
				byte[] overrun = new byte[DERIVED_KEY_LENGTH * 3];
				secureRandom.nextBytes(overrun);
				byte [][] salt_store = new byte[5][];
				int overrunIndex = 0;
				int salt_index = 0;
				for(int i=1;i<5;i++) {
					salt_store[i] = new byte[16];
					int index = 0;
					while (index < 16) {
						// Selects the same positions the loader reads; for an offset of 1, these
						// are indices 1, 5, 9 and 13.
						if ((index - mOffset) % (16 / 4) == 0) {
							salt_store[i][index++] = salt_buffer[salt_index++];
						} else
							salt_store[i][index++] = overrun[overrunIndex++];
					}
				}
				dkh.regenerate();
				deviceData = dkh.getDeviceData();
				byte[] secret = Base64Codec.encode(salt, deviceData);
				this.key = deriveKey(secret, salt_buffer, iterations, DERIVED_KEY_LENGTH);
				this.fallbackKeys = deriveFallbackKeys(secret, salt_buffer, iterations, DERIVED_KEY_LENGTH);
				// Row 0 receives the usage bytes, which the loader checks for version 1 on the
				// next start.
				salt_store[0] = dkh.getUsage();
				FileUtils.writeDataToFile(appContext, "key1storage", salt_store);
			}
			catch(Exception e)
			{
				Log.e(this.getClass().getName(), "Error generating new key.", e);
				throw e;
			}
		}
	}

	private SecretKey deriveKey(byte[] password, byte[] salt,
			int iterations, int keyLength) {
		// Each byte is cast to char, so bytes 0x80 and above sign-extend to chars 0xFF80 to
		// 0xFFFF; the provider then decides how those chars become bytes.
		char[] mpass = new char[password.length];
		for (int i = 0; i < password.length; i++) {
			mpass[i] = (char)password[i];
		}
		SecretKey key = null;
		try {
			PBEKeySpec spec = new PBEKeySpec(mpass, salt,  iterations, 8 * keyLength);
			key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec);
			key = new SecretKeySpec(key.getEncoded(), "AES");
		} catch (NoSuchAlgorithmException e) {
			Pbkdf2 kdf = new Pbkdf2();
			kdf.setPrf(new HmacSha256());
			byte[] drkey = kdf.kdf(password, salt, iterations, keyLength);
			key = new SecretKeySpec(drkey, "AES");
		} catch (InvalidKeySpecException e) { }
		return key;
	}

	/*
	 * Keys derived by the platform implementation and by the built-in PBKDF2.
	 */
	private SecretKey[] getFallbackKeys()
	{
		return this.fallbackKeys;
	}

	private SecretKey[] deriveFallbackKeys(byte[] password, byte[] salt,
			int iterations, int keyLength) {
		char[] mpass = new char[password.length];
		for (int i = 0; i < password.length; i++) {
			mpass[i] = (char)password[i];
		}
		// keys[1] stays null when the platform algorithm is missing, and the whole array is null
		// when the spec is rejected.
		SecretKey[] keys = new SecretKey[2];
		try {
			PBEKeySpec spec = new PBEKeySpec(mpass, salt,  iterations, 8 * keyLength);
			SecretKey key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec);
			keys[0] = new SecretKeySpec(key.getEncoded(), "AES");
			Pbkdf2 kdf = new Pbkdf2();
			kdf.setPrf(new HmacSha256());
			byte[] drkey = kdf.kdf(password, salt, iterations, keyLength);
			keys[1] = new SecretKeySpec(drkey, "AES");
		} catch (NoSuchAlgorithmException e) {
			Pbkdf2 kdf = new Pbkdf2();
			kdf.setPrf(new HmacSha256());
			byte[] drkey = kdf.kdf(password, salt, iterations, keyLength);
			keys[0] = new SecretKeySpec(drkey, "AES");
		} catch (InvalidKeySpecException e) {
			keys = null;
		}
		return keys;
	}

	public static synchronized DeviceKeyManager getInstance() throws Exception
	{
		return getInstance(500);
	}

	/**
	 * The iteration count matters only on the call that creates the instance; later calls return
	 * the existing instance unchanged.
	 */
	public static synchronized DeviceKeyManager getInstance(int iterations) throws Exception
	{
		if(instance == null)
		{
			if(iterations <= 0)
			{
				iterations = 500;    // to protect against illegal values
			}
			instance = new DeviceKeyManager(iterations);
		}
		return instance;
	}

	public static void init(Context ac)
	{
		appContext = ac;
	}

	public static void reinit() {
		appContext.deleteFile("key1storage");
		instance = null;
	}

	/**
	 * Returns the first alternative key whose bytes differ from the primary key, or null when
	 * there is no primary key or every alternative matches it.
	 */
	public SecretKey getFallbackKey() {
		for (SecretKey k : getFallbackKeys()) {
			if (getKey() != null && k != null && !Arrays.equals(k.getEncoded(), getKey().getEncoded()))
				return k;
		}
		return null;
	}

	public SecretKey getKey()
	{
		return key;
	}
}

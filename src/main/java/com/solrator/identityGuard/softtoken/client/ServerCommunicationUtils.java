package com.solrator.identityGuard.softtoken.client;

import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;
import com.solrator.identityGuard.softtoken.client.crypto.RandomGenerator;
import com.solrator.identityGuard.softtoken.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.softtoken.client.otp.OneTimePasswordAlgorithm;

/**
 * Utilities for communicating with the Identity Guard server
 *
 */
public class ServerCommunicationUtils
{
	private static final long TIME_STEP = 30 * 1000;
	
	/**
	 * This scratch buffer is shared across calls, which is why nextInt is synchronized.
	 */
	private static byte[] s_intHolder;
	
	/**
	 * Returns 0 without drawing random bytes when upperBound is 1 or less.
	 */
	public static synchronized int nextInt(RandomGeneratorIntf rand, int upperBound) 
	{
		int result = 0;
		if (upperBound > 1) 
		{
			if (s_intHolder == null) 
			{
				s_intHolder = new byte[4];
			}
			
			int mask = 0;
			int powerOfTwo = 1;
			// The mask becomes the next power of two minus one, and values at or above upperBound
			// are redrawn so each result is equally likely. For example, upperBound 10 gives mask
			// 15, and draws of 10 to 15 are redrawn.
			while (powerOfTwo < upperBound) 
			{
				powerOfTwo <<= 1;
				mask <<= 1;
				mask |= 1;
			}
			
			do 
			{
				rand.nextBytes(s_intHolder);
				result = ClientUtils.compressBytesToInt(s_intHolder, 0) & mask;
			} while (result >= upperBound);
		}
		return result;
	}
	
	/**
	 * Generates a check code (i.e. registration code) for submission to the server to allow the user to be activated. The key
	 * of the returned object is available through CheckCode.getKey().
	 * 
	 * @param serialNumber Serial number of the user device.
	 * @param activationCode The activation code that was retrieved out of band.
	 * @param rand Random number generator.
	 * @return Returns a CheckCode instance
	 */
	public static CheckCode generateRegistrationCode(String serialNumber, ActivationCode activationCode, RandomGenerator rand)
	{
		// Returns a CheckCode, not a RegistrationCode.
		return ActivationCodeDecoder.generateCheckCode(serialNumber, activationCode, rand);
	}

	public static String computeClientAuthToken(String transactionGuid, byte[] key)
	{
		// The token is the Base64 form of an HMAC-SHA256 over the UTF-8 transaction GUID.
		byte[] txnBytes = ClientUtils.getUtf8Bytes(transactionGuid);
		HmacSha256 hmac = new HmacSha256();
		hmac.init(key);
		hmac.update(txnBytes, 0, txnBytes.length);
		byte[] hmacValue = hmac.doFinal();

		return ClientUtils.base64Encode(hmacValue, false, 0);
	}

	public static String computeEnrollOtp(byte[] key, int numOtpDigits)
	{
		// Uses the previous 30-second step, e.g. 90000 ms gives step 3, minus 1, which is 2.
		long time = System.currentTimeMillis() / TIME_STEP - 1;
		String otp = OneTimePasswordAlgorithm.generateTOTP("HmacSHA256", key, time, numOtpDigits);
		return otp;
	}
}

package com.solrator.identityGuard.softtoken.client;

import com.solrator.identityGuard.softtoken.client.crypto.Hmac;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;
import com.solrator.identityGuard.softtoken.client.crypto.Pbkdf2;
import com.solrator.identityGuard.softtoken.client.crypto.RandomGeneratorIntf;

/**
 * Decodes Entrust Identity Guard soft token activation codes.
 * 
 */
public class ActivationCodeDecoder
{
	/**
	 * Includes the trailing Luhn digit. The other 15 digits are below 10^15 and fit in the 7 bytes
	 * below, which hold up to 2^56.
	 */
	private static final int ACTIVATION_CODE_LENGTH = 16;
	private static final int ACTIVATION_CODE_RANDOM_BYTE_LENGTH = 7;
	/**
	 * Bit 1 of the policy byte selects the OTP length: set means 8 digits, clear means 6. Bit 0
	 * set means a PIN is required.
	 */
	private static final int POLICY_OTP_LENGTH_MASK = 2;
	private static final int POLICY_OTP_LENGTH_8 = 2;
	private static final int POLICY_OTP_LENGTH_6 = 0;
	private static final int POLICY_PIN_MASK = 1;
	private static final int POLICY_PIN_REQUIRED = 1;
	private static final int SERNUM_LENGTH = 10;
	private static final int CHECK_CODE_LENGTH = 10;
	private static final int CHECK_CODE_GROUP_LENGTH = 5;
	private static final int CHECK_CODE_RANDOM_BYTE_LENGTH = 2;
	/**
	 * The part of a check code before its check digit must have at most nine digits.
	 */
	private static final long CHECK_CODE_MAX_VALUE = 1000000000L;
	private static final int DERIVED_KEY_LENGTH = 16;
	private static final int KEY_DERIVATION_ITERATIONS = 8;
	
	// Luhn doubling results for each digit
	private static final int []DOUBLE_DIGITS = new int[]{
	    0, 2, 4, 6, 8, 1, 3, 5, 7, 9
	};
	
	/**
	 * Splits the given string by inserting the split character between every group of charsPerGroup characters.
	 * 
	 * @param code
	 *            The code to split
	 * @param charsPerGroup
	 *            Number of characters per group created by the split
	 * @param splitChar
	 *            The character to use for splitting
	 * @return The split code string
	 */
	public static String splitWithChar(String code, int charsPerGroup, char splitChar)
	{
		// No separator follows the final group, e.g. "1234567890" with 5 and '-' gives
		// "12345-67890".
		StringBuffer outputCode = new StringBuffer(code.length() + 4);
		for (int i = 1; i <= code.length(); i++) 
		{
			outputCode.append(code.charAt(i - 1));
			if (i % charsPerGroup == 0 && i < code.length()) 
			{
				outputCode.append(splitChar);
			}
		}
		return outputCode.toString();
	}
	
	/**
	 * Calculates the Luhn checksum for the given value.
	 * 
	 * @param num
	 *            The input value
	 * @param digits
	 *            The number of digits to compute the checksum for.
	 * @return The check digit
	 */
	public static int calcChecksum(long num, int digits)
	{
		// Doubling starts at the least significant digit of num, because the check digit is
		// appended to its right. Exactly the given number of digits is used: missing high digits
		// count as 0 and any higher ones are ignored. Example: num 12 with 2 digits doubles 2 to
		// 4, adds 1 for a total of 5, so the check digit is 10 - 5 = 5.
		boolean doubleDigit = true;
		int total = 0;
		
		while(digits-- > 0) 
		{
			int digit = (int) (num % 10);
			num = num / 10;
			if (doubleDigit)
			{
				digit = DOUBLE_DIGITS[digit];
			}
			total += digit;
			
			doubleDigit = !doubleDigit;
		}
		int result = total % 10;
		if (result > 0) 
		{
			result = 10 - result;
		}
		return result;
	}

	/**
	 * Computes the check number (for a check code) from a given HMAC key and serial number. The check number is the last two
	 * bytes of the Hmac masked to contain exactly 13 bits.
	 * 
	 * @param key
	 *            The Hmac key
	 * @param serialNumber
	 *            The serial number
	 * @return 13-bit check number
	 */
	private static int computeCheckCode(byte[] key, String serialNumber)
	{
		// Dashes are removed, so "12345-67890" and "1234567890" yield the same check number.
		byte[] toMac = ClientUtils.getUtf8Bytes(ClientUtils.removeAllOccurrencesOf(serialNumber, '-'));

		Hmac hmac = new HmacSha256();
		hmac.init(key);
		hmac.update(toMac, 0, toMac.length);
		// The result ranges from 0 to 8191: the low 5 bits of the second-to-last MAC byte sit
		// above all 8 bits of the last byte.
		byte[] hmacValue = hmac.doFinal();
		
		// Mask the value to get a 13 bit value
		// Mask the first byte (contains bits 1-5), shift 8 places
		// Mask the second byte (contains bits 6-13)
		return ((hmacValue[hmacValue.length - 2] & 0x1f) << 8) | (hmacValue[hmacValue.length - 1] & 0xff);
	}

    /**
     * Computes the encryption key used to validate an activation code.
     * 
     * @param serialNumber
     *            The token serial number
     * @param activationCodeRandom
     *            The random data from an activation code
     * @param checkCodeRandom
     *            The random data from a check code
     * @return The encryption key bytes
     */
	static byte[] computeKey(String serialNumber, byte[] activationCodeRandom, byte[] checkCodeRandom)
	{
		// The password is the activation code random bytes followed by the check code random
		// bytes, and the salt is the dash-free serial number. Both sides must use this order to
		// derive the same 16-byte key.
		byte[] password = new byte[activationCodeRandom.length + checkCodeRandom.length];
		System.arraycopy(activationCodeRandom, 0, password, 0, activationCodeRandom.length);
		System.arraycopy(checkCodeRandom, 0, password, activationCodeRandom.length, checkCodeRandom.length);
		byte[] salt = ClientUtils.getUtf8Bytes(ClientUtils.removeAllOccurrencesOf(serialNumber, '-'));
		Hmac hmac = new HmacSha256();
		Pbkdf2 kdf = new Pbkdf2();
		kdf.setPrf(hmac);
		byte[] key = kdf.kdf(password, salt, KEY_DERIVATION_ITERATIONS, DERIVED_KEY_LENGTH);
		return key;
	}
	
	/**
	 * Decodes an activation code. The activation code parameter should consist of a 16 digit sequence (dashes are ignored) that
	 * represents a user's Entrust Identity Guard activation code. The generated ActivationCode object will contain the extracted
	 * parts of the activation code.
	 * 
	 * @param code
	 *            The activation code, as a 16 digit sequence
	 * @return An ActivationCode object representing this activation code
	 * @throws IllegalArgumentException
	 *             If the activation code does not have a valid structure.
	 */
	public static ActivationCode decodeActivationCode(String code)
	{
		// The returned value excludes the check digit.
		long codeAsLong = validateNumberWithCheckCode(code, ACTIVATION_CODE_LENGTH);
		
		byte decodedData[] = new byte[ACTIVATION_CODE_RANDOM_BYTE_LENGTH];
		// Stores the value big-endian, least significant byte last, e.g. 0x0102 becomes
		// 0,0,0,0,0,1,2. Fifteen digits never reach the bits above 56 that this drops.
		for(int i = decodedData.length - 1; i >= 0; i--) 
		{
			decodedData[i] = (byte)(codeAsLong & 0xff);
			codeAsLong >>>= 8;
		}
		
		ActivationCode activationCode = new ActivationCode();
		activationCode.setCode(code);
		
		// The policy bits sit in the low-order byte, which still remains part of the random data
		// used for key derivation.
		byte features = decodedData[decodedData.length - 1];
		if ((features & POLICY_PIN_MASK) == POLICY_PIN_REQUIRED) 
		{
			activationCode.setRequirePin(true);
		}

		if ((features & POLICY_OTP_LENGTH_MASK) == POLICY_OTP_LENGTH_8)
		{
			activationCode.setNumOtpDigits(8);
		}
		else if ((features & POLICY_OTP_LENGTH_MASK) == POLICY_OTP_LENGTH_6)
		{
			activationCode.setNumOtpDigits(6);
		}
		else 
		{
			throw new IllegalArgumentException(
					"'" + code + "' is not a valid activation code; invalid OTP length specified");
		}
		
		activationCode.setRandomData(decodedData);
		
		return activationCode;	
	}
	
	/**
	 * Validates the check digit, and the overall length of a number. The passed number is interpreted using the Luhn checksum
	 * algorithm, where the last digit is the check digit. (The last digit is compared with the computed checksum using the first
	 * n - 1 digits of the number, and the check passes only if both values are the same.) Then, the first n - 1 digits of the
	 * number are returned.
	 * 
	 * @param toValidate
	 *            The number to validate
	 * @param expectedLength
	 *            The expected length of the number, including the check digit.
	 * @return The first (expectedLength - 1) digits of the number, if the check passes
	 * @throws IllegalArgumentException
	 *             If the number has the wrong length, or the check fails.
	 */
	private static long validateNumberWithCheckCode(String toValidate, int expectedLength) 
			throws IllegalArgumentException
	{
		// Dashes may appear anywhere and do not count toward the length.
		String s = ClientUtils.removeAllOccurrencesOf(toValidate, '-');
		
		if (s.length() != expectedLength) 
		{
			throw new IllegalArgumentException("Given code does not have the correct number of digits");
		}
		
		String encodedNumber = s.substring(0, s.length() - 1);
		
		// Convert check digit to int
		int checkDigit = s.charAt(s.length() - 1);
		// Tested on the character code before converting, so a letter is rejected here instead of
		// turning into a wrong digit.
		if (!('0' <= checkDigit && checkDigit <= '9')) 
		{
			throw new IllegalArgumentException("'" + (char) checkDigit + "' is not a valid check digit");
		}
		checkDigit -= '0';
		
		// Convert code to long
		long codeAsLong;
		try 
		{
			// A non-digit anywhere before the check digit surfaces as an IllegalArgumentException
			// through the catch below.
			codeAsLong = Long.parseLong(encodedNumber);
			if (codeAsLong < 0) 
			{
				throw new NumberFormatException();
			}
		} 
		catch (NumberFormatException e) 
		{
			throw new IllegalArgumentException("'" + s + "' is not a valid code; it is not a number");
		}
		
		// Zero-padded codes validate because leading zeros add nothing to the sum.
		int expectedCheckDigit = calcChecksum(codeAsLong, expectedLength - 1);
		if (checkDigit != expectedCheckDigit) 
		{
			throw new IllegalArgumentException("'" + s + "' is not a valid code; the check digit is incorrect");
		}
		
		return codeAsLong;
	}
	
	/**
	 * Validates that the given serial number is a 10-digit number with a valid Luhn check digit.
	 * 
	 * @param serialNumber
	 *            The serial number to validate.
	 * @throws IllegalArgumentException
	 *             If the serial number is invalid.
	 */
	public static void validateSerialNumber(String serialNumber)
	{
		validateNumberWithCheckCode(serialNumber, SERNUM_LENGTH);
	}
	
	/**
	 * Generates a check code (from the perspective of the soft token). The code is a 10-digit string, formed from a 13-bit check
	 * number followed by 16 bits of random data, plus a Luhn check digit, split into groups of 5 digits. The check number is
	 * derived from a key computed from the serial number, the activation code and the random data.
	 * 
	 * @param serialNumber
	 *            The token serial number
	 * @param activationCode
	 *            The activation code
	 * @param rng
	 *            Random number generator
	 * @return The generated check code
	 */
	public static CheckCode generateCheckCode(String serialNumber, ActivationCode activationCode, RandomGeneratorIntf rng)
	{
		// The random bytes from rng feed both the derived key and the visible code.
		byte[] randomBytes = new byte[CHECK_CODE_RANDOM_BYTE_LENGTH];
		byte[] key;
		int checkNumber;
		long l;
		do 
		{
			rng.nextBytes(randomBytes);
			key = computeKey(serialNumber, activationCode.getRandomData(), randomBytes);
			checkNumber = computeCheckCode(key, serialNumber);
			// Packs the 13-bit check number above the two random bytes. The result has at most 29
			// bits (536870911), so it never exceeds nine digits. Example: check number 1 with
			// bytes 0x00 and 0x05 gives 65541.
			l = checkNumber;
			for (int i = 0; i < randomBytes.length; i++)
			{
				l = (l << 8) | (randomBytes[i] & 0xff);
			}
		} while (l >= CHECK_CODE_MAX_VALUE);
		
		CheckCode checkCode = new CheckCode();
		checkCode.setRandomData(randomBytes);
		checkCode.setCheckNumber(checkNumber);
		checkCode.setKey(key);
		
		// Add the checksum and split the code..
		
		int checkSum = calcChecksum(l, CHECK_CODE_LENGTH - 1);
		// Short values are left-padded with zeros to 10 characters. The check digit stays valid
		// because calcChecksum counted the missing digits as 0. For example, 65541 has check digit
		// 5 and becomes "00006-55415".
		String code = String.valueOf(l) + checkSum;
		
		// Pad the string with zeros if it needs it.		
		while (code.length() < CHECK_CODE_LENGTH) 
		{
			code = "0" + code;
		}
		
		checkCode.setCheckCode(splitWithChar(code, CHECK_CODE_GROUP_LENGTH, '-'));
		
		return checkCode;
	}
	
	/**
	 * Uses the same derivation and code format as generateCheckCode, returned as a
	 * RegistrationCode.
	 */
	public static RegistrationCode generateRegistrationCode(String serialNumber, ActivationCode activationCode, RandomGeneratorIntf rng)
	{
		byte[] randomBytes = new byte[CHECK_CODE_RANDOM_BYTE_LENGTH];
		byte[] key;
		int checkNumber;
		long l;
		do 
		{
			rng.nextBytes(randomBytes);
			key = computeKey(serialNumber, activationCode.getRandomData(), randomBytes);
			checkNumber = computeCheckCode(key, serialNumber);
			l = checkNumber;
			for (int i = 0; i < randomBytes.length; i++)
			{
				l = (l << 8) | (randomBytes[i] & 0xff);
			}
		} while (l >= CHECK_CODE_MAX_VALUE);
		
		RegistrationCode registrationCode = new RegistrationCode();
		registrationCode.setRandomData(randomBytes);
		registrationCode.setCheckNumber(checkNumber);
		registrationCode.setKey(key);
		
		// Add the checksum and split the code..
		
		int checkSum = calcChecksum(l, CHECK_CODE_LENGTH - 1);
		String code = String.valueOf(l) + checkSum;
		
		// Pad the string with zeros if it needs it.		
		while (code.length() < CHECK_CODE_LENGTH) 
		{
			code = "0" + code;
		}
		
		registrationCode.setRegistrationCode(splitWithChar(code, CHECK_CODE_GROUP_LENGTH, '-'));
		
		return registrationCode;
	}

	/**
	 * Decodes a check code into its constituent parts. If the specified check code is valid (meaning that it has the right length
	 * and passes the Luhn check) then a new CheckCode object is returned.
	 * 
	 * @param code
	 *            The check code
	 * @return A new CheckCode object
	 * @throws IllegalArgumentException
	 *             If the specified check code is not valid
	 */
	public static CheckCode decodeCheckCode(String code) 
	{
		long codeAsLong = validateNumberWithCheckCode(code, CHECK_CODE_LENGTH);
		
		byte[] decodedData = new byte[CHECK_CODE_RANDOM_BYTE_LENGTH];
		for (int i = decodedData.length - 1; i >= 0; i--)
		{
			decodedData[i] = (byte)(codeAsLong & 0xff);
			codeAsLong >>>= 8;
		}
	
		// After removing the two random bytes, what remains is the check number. A nine-digit
		// value can leave up to 15258, above the 13-bit range, and such a code never matches in
		// validateCheckCode.
		int checkNumber = (int) (codeAsLong & 0x7fffffff);
	
		CheckCode checkCode = new CheckCode();
		// Stored as typed, including any dashes.
		checkCode.setCheckCode(code);
		checkCode.setRandomData(decodedData);
		checkCode.setCheckNumber(checkNumber);
		
		return checkCode;
	}
	

	/**
	 * Validates the given activation code by trying to reproduce the original check number. Given the serial number, the random
	 * part of the code, and the random part of the check code (as held in the ActivationCode and CheckCode objects), a key is
	 * derived and the check number is computed from it; the check passes if this is equal to the check number encoded in the
	 * check code. If the check passes, the derived key is returned.
	 * 
	 * @param serialNumber
	 *            The token serial number; dashes are ignored.
	 * @param activationCode
	 *            An ActivationCode object, containing the parts of the user's activation code.
	 * @param checkCode
	 *            A CheckCode object, containing the parts of the user's check code.
	 * @return A byte array containing the derived key
	 * @throws IllegalArgumentException
	 *             if the activation code does not match
	 */
	public static byte[] validateCheckCode(String serialNumber, ActivationCode activationCode, CheckCode checkCode)
	{
		// Rederives the key from the same inputs used at generation. The key is returned only when
		// the check numbers match.
		byte[] key = computeKey(serialNumber, activationCode.getRandomData(), checkCode.getRandomData());
		int checkNumber = computeCheckCode(key, serialNumber);
		if (checkNumber != checkCode.getCheckNumber())
		{
			throw new IllegalArgumentException("The serial number, activation code, and check code do not match");
		}
		return key;
	}
}

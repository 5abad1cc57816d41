package com.solrator.identityGuard.softtoken.client.otp;

import com.solrator.identityGuard.softtoken.client.crypto.Hmac;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha1;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;

import java.io.UnsupportedEncodingException;

/**
 * This class contains utility functions for the implementation of HOTP and TOTP,
 * as well as the "one time password" (or challenge-response) part of OCRA.
 * 
 * It currently supports the SHA1 and SHA256 algorithms only and has built-in limitations
 * for the purpose of this implementation:
 * <ul>
 *   <li> Number of output (HOTP/TOTP) digits is limited to 8 digits.
 *   <li> OCRA <code>C</code> data and <code>T</code> data input is limited to 8 bytes, the length of a Java <code>long</code> integer.
 *   <li> OCRA <code>Q</code> data input is limited to 128 bytes.
 * </ul>
 * 
 */
public class OneTimePasswordAlgorithm
{
  /** Indicates that SHA-1 is to be used for the HMAC algorithm. */
  public static final String HMAC_ALG_SHA1 = "HmacSHA1";

  /** Indicates that SHA-256 is to used in lieu of SHA-1 for the HMAC algorithm. */
  public static final String HMAC_ALG_SHA256 = "HmacSHA256";

  /**
   * The class has only static methods, so it is never instantiated.
   */
  private OneTimePasswordAlgorithm()
  {
    // private hidden constructor
  }


  /**
   * Luhn doubling table: entry d holds the digit sum of 2*d. For example, 7 doubles to 14, which
   * gives 1+4 = 5.
   */
  private static final int [] doubleDigits =
  {
    0 , 2 , 4 , 6 , 8 , 1 , 3 , 5 , 7 , 9
  };

  /**
   * Indexed by the number of code digits, 0 to 8. A count above 8 throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final int [] DIGITS_POWER =
  {
    1,10,100,1000,10000,100000,1000000,10000000,100000000
  };


  /**
   * This method implements the Luhn algorithm used for the optional checksum digit.
   *
   * @param num the code for which to generate the checksum
   * @param digits the number of digits to include in the generated checksum
   * @return the checksum
   */
  private static int calcChecksum(long num, int digits)
  {
    // Doubling starts with the rightmost digit because the checksum digit is appended to its
    // right. Example: num 12 with 2 digits doubles 2 to 4 and adds 1, giving 5, so the result is 5
    // and "125" passes the Luhn check.
    boolean doubleDigit = true;
    int     total = 0;

    // Exactly the given number of digits is read. Missing high digits count as zeros and add
    // nothing.
    while (0 < digits--)
    {
      int digit = (int)(num % 10);
      num /= 10;

      if (doubleDigit)
      {
        digit = doubleDigits[digit];
      }
      total += digit;

      if (doubleDigit)
      {
        doubleDigit = false;
      }
      else
      {
        doubleDigit = true;
      }
    }

    // The result is the digit that brings the total to a multiple of 10. A total already ending in
    // 0 gives 0, not 10.
    int result = total % 10;
    if (0 < result)
    {
      result = 10 - result;
    }

    return result;
  }


  /**
   * This method computes the HMAC of the given text with the given algorithm and key.
   *
   * @param macAlgorithm the macAlgorithm to use when calculating the HMAC
   * @param keyBytes the shared secret
   * @param text a byte array buffer used as input to HMAC
   * @return a byte array from the HMAC
   * @throws IllegalArgumentException if the algorithm is not supported
   */
  public static byte[] hmac_otp(String macAlgorithm, byte[] keyBytes, byte[] text)
  throws IllegalArgumentException
  {
    Hmac hmac;

    // Names must match the HMAC_ALG constants exactly, including case. Anything else throws
    // IllegalArgumentException without a message.
    if (macAlgorithm.equals(HMAC_ALG_SHA1))
    {
      // A new HMAC object is created on every call, so no state is shared between calls.
      hmac = new HmacSha1();
    }
    else if (macAlgorithm.equals(HMAC_ALG_SHA256))
    {
      hmac = new HmacSha256();
    }
    else
    {
      throw new IllegalArgumentException();
    }

    hmac.init(keyBytes);

    hmac.update(text, 0, text.length);
    return hmac.doFinal();
  }


  /**
   * This method generates a HOTP value for the given set of parameters.
   *
   * @param hashAlgorithm the hashAlgorithm to use when calculating the HMAC
   * @param secret the shared secret
   * @param movingFactor the moving factor (counter, time ...)
   * @param codeDigits the number of digits in the OTP
   * @return a numeric String in base 10 that includes <code>codeDigits</code> digits
   * @throws IllegalArgumentException the IllegalArgumentException
   */
  public static String generateOTP(String hashAlgorithm, byte[] secret, long movingFactor, int codeDigits)
  throws IllegalArgumentException
  {
    return generateOTP(hashAlgorithm, secret, movingFactor, codeDigits, false, -1);
  }


  /**
   * This method generates an OTP value for the given set of parameters.
   *
   * @param hmacAlgorithm the "macAlgorithm" to use when calculating the HMAC
   * @param secret the shared secret
   * @param movingFactor the moving factor (counter, time ...)
   * @param codeDigits the number of digits in the OTP, not including the checksum, if any
   * @param addChecksum a flag that indicates if a checksum digit
   *                    should be appended to the OTP
   * @param truncationOffset the offset into the MAC result to begin truncation.  If this value is out of
   *                         the range of 0 ... (MAC length - 5) then dynamic truncation will be used.
   *                         Dynamic truncation is when the last 4 bits of the last byte of the MAC are 
   *                         used to determine the start offset
   * @return a numeric String in base 10 that includes <code>codeDigits</code>
   *         digits plus the optional checksum digit if requested
   * @throws IllegalArgumentException the IllegalArgumentException
   */
  public static String generateOTP(String hmacAlgorithm, byte[] secret, long movingFactor, int codeDigits, boolean addChecksum, int truncationOffset)
  throws IllegalArgumentException
  {

    // The output width includes the checksum digit when one is requested.
    int digits = addChecksum ? (codeDigits + 1) : codeDigits;

    // put movingFactor value into text byte array
    byte [] text = new byte[8];

    // The moving factor is written big-endian into 8 bytes, so 1 becomes 00 00 00 00 00 00 00 01.
    // The sign-extending shift does no harm because only 8 bytes are taken.
    for ( int i = text.length - 1; i >= 0; i-- )
    {
      text[i] = ( byte )( movingFactor & 0xff );
      movingFactor >>= 8;
    }

    byte[] hash = hmac_otp(hmacAlgorithm, secret, text);

    // put selected bytes into result int
    int offset = hash[hash.length - 1] & 0xf;

    // Dynamic truncation uses the low nibble of the last MAC byte (0 to 15), which keeps offset +
    // 3 inside a 20-byte SHA-1 MAC. An explicit offset replaces it only if four bytes remain to be
    // read from it, which means at most 15 for SHA-1.
    if ( ( truncationOffset >= 0 ) && ( truncationOffset < ( hash.length - 4 ) ) )
    {
      offset = truncationOffset;
    }

    // Masking the first byte with 0x7f clears the sign bit, so the value is non-negative and so is
    // the remainder below.
    int binary =
      ( ( hash[offset] & 0x7f ) << 24 ) | ( ( hash[offset + 1] & 0xff ) << 16 ) | ( ( hash[offset + 2] & 0xff ) << 8 ) | ( hash[offset + 3] & 0xff );

    // Example: binary 1357872921 with 6 digits gives 872921.
    int otp = (int)(binary % DIGITS_POWER[codeDigits]);
    if (addChecksum)
    {
      // otp is at most 99999999 for 8 digits, so multiplying by 10 and adding one digit still fits
      // in an int.
      otp = (otp * 10) + calcChecksum(otp, codeDigits);
    }
    String result =  Integer.toString(otp);

    // Left-pad with zeros to the full width. With 6 digits, otp 1234 becomes "001234".
    while ( result.length() < digits)
    {
      result = "0" + result;
    }

    return result;
  }


  /**
   * This method generates a TOTP value for the given set of parameters.
   *
   * @param macAlgorithm the "macAlgorithm" to use when calculating the HMAC
   * @param key the shared secret
   * @param time a value that reflects a time
   * @param returnDigits number of digits to return
   * @return the numeric String in base 10 that includes 
   *         <code>returnDigits</code> digits with leading zeros
   * @throws IllegalArgumentException the IllegalArgumentException
   */
  public static String generateTOTP(String macAlgorithm, byte[] key, long time, int returnDigits)
  throws IllegalArgumentException
  {
    // The time value is used directly as the moving factor. Any conversion to a time-step count
    // must happen before this call.
    return generateOTP(macAlgorithm, key, time, returnDigits, false, -1);
  }


  /**
   * This method generates an OCRA value for the given set of parameters.
   *
   * @param ocraSuiteSpec the standard-formatted ocra suite string, which must be supported
   * @param key the shared secret as bytes
   * @param counter the counter, only to be supplied if supported by the given ocraSuite
   * @param question the question, only to be supplied if supported by the given ocraSuite
   * @param password the optional password, only to be supplied if supported by the given ocraSuite
   * @param sessionInformation the session information, only to be supplied if supported by the given ocraSuite
   * @param timeStamp the timeStamp, only to be supplied if supported by the given ocraSuite
   * @return the OCRA challenge-response string
   * @throws IllegalArgumentException if suite is not a correctly formatted ocra suite name
   */
  public static String generateOCRA(String ocraSuiteSpec, byte [] key, Long counter, byte [] question, byte [] password, String sessionInformation, Long timeStamp)
  throws IllegalArgumentException
  {
    return generateOCRA(OcraSuite.ocraSuiteFromSpec(ocraSuiteSpec), key, counter, question, password, sessionInformation, timeStamp);
  }


  /**
   * This method generates an OCRA value for the given set of parameters.
   *
   * @param ocraSuite the ocra suite object with which to generate the code
   * @param key the shared secret as bytes
   * @param counter the counter, only to be supplied if supported by the given ocraSuite
   * @param question the question, only to be supplied if supported by the given ocraSuite
   * @param password the optional password, only to be supplied if supported by the given ocraSuite
   * @param sessionInformation the session information, only to be supplied if supported by the given ocraSuite
   * @param timeStamp the timeStamp, only to be supplied if supported by the given ocraSuite
   * @return the OCRA challenge-response string
   * @throws IllegalArgumentException if the suite's HMAC algorithm is not supported
   */
  public static String generateOCRA(OcraSuite ocraSuite,
                                    byte [] key,
                                    Long counter,
                                    byte [] question,
                                    byte [] password,
                                    String sessionInformation,
                                    Long timeStamp)
  throws IllegalArgumentException
  {
    // 1. Create a byte array that is exactly the message we're going to use
    int msgOffset = 0;
    // Layout: suite bytes, one 0x00 separator, then the C, Q, P, S and T regions at the suite's
    // fixed lengths. The array starts zeroed, so the separator and any unfilled space are zeros.
    byte [] msg = new byte[ocraSuite.getOcraSuiteEncoding().length + ocraSuite.getCounterLength() + ocraSuite.getQuestionLength() + ocraSuite.getPasswordLength() + ocraSuite.getSessionInformationLength() + ocraSuite.getTimeStampLength() + 1];

    // 2. Copy the suite string, followed by a zero separator byte
    System.arraycopy(ocraSuite.getOcraSuiteEncoding(), 0, msg, msgOffset, ocraSuite.getOcraSuiteEncoding().length);
    msgOffset += ocraSuite.getOcraSuiteEncoding().length + 1;

    // 3. Counter
    if(counter != null)
    {
      long longCounter = counter.longValue();

      for(int i = 0; i < 8; i++)
      {
        // Whenever counter is non-null, it is stored as 8 big-endian bytes at the current offset.
        // The offset then advances by the suite's counter length, which is 0 for suites without C.
        msg[7 - i + msgOffset] = (byte) (longCounter & 0xff);
        longCounter = longCounter >>> 8;
      }
    }
    // Offsets advance even when an input is null or empty, so every later field keeps its fixed
    // position.
    msgOffset += ocraSuite.getCounterLength();

    // 4. Question
    if(((question) != null) && (question.length > 0))
    {
      // Questions longer than 128 bytes are cut, and shorter ones are padded on the right with
      // zeros.
      System.arraycopy(question, 0, msg, msgOffset, Math.min(ocraSuite.getQuestionLength(), question.length));
    }
    msgOffset += ocraSuite.getQuestionLength();

    // 5. Password hash
    if ((password != null) && (password.length > 0))
    {
      // The password must already be hashed. At most the suite's password length is copied, so
      // nothing is copied when the suite has no P.
      System.arraycopy(password, 0, msg, msgOffset, Math.min(ocraSuite.getPasswordLength(), password.length));
    }
    msgOffset += ocraSuite.getPasswordLength();

    // 6. Session info
    if((sessionInformation != null) && (sessionInformation.length() > 0))
    {
      byte [] sessionBytes;

      try
      {
        // Session information enters the message as UTF-8 bytes, truncated to 64 bytes.
        sessionBytes = sessionInformation.getBytes("UTF-8");
      }
      catch(UnsupportedEncodingException utf8)
      {
        // Every Java platform must support UTF-8, so this branch is not reached in practice.
        throw new RuntimeException("Your JVM is broken, it does not support UTF-8");
      }

      System.arraycopy(sessionBytes, 0, msg, msgOffset, Math.min(ocraSuite.getSessionInformationLength(), sessionBytes.length));
    }
    msgOffset += ocraSuite.getSessionInformationLength();

    // 7. Timestamp
    if(timeStamp != null)
    {
      long longTimeStamp = timeStamp.longValue();

      for(int i = 0; i < 8; i++)
      {
        // The timestamp uses the same 8-byte big-endian layout as the counter.
        msg[7 - i + msgOffset] = (byte) (longTimeStamp & 0xff);
        longTimeStamp = longTimeStamp >>> 8;
      }
    }
    msgOffset += ocraSuite.getTimeStampLength();

    // 8. Generate HOTP from msg
    return generateOCRA_finish(ocraSuite, key, msg);
  }


  /**
   * This method generates an OCRA value for the given question and password, without counter,
   * session information or timestamp.
   *
   * @param ocraSuiteSpec the standard-formatted ocra suite string, which must be supported
   * @param key the shared secret as bytes
   * @param question the question, only to be supplied if supported by the given ocraSuite
   * @param password the optional password
   * @return the OCRA challenge-response string
   * @throws IllegalArgumentException if suite is not a correctly formatted ocra suite name
   */
  public static String generateOCRA(String ocraSuiteSpec, byte [] key, byte [] question, byte [] password)
  throws IllegalArgumentException
  {
    return generateOCRA(OcraSuite.ocraSuiteFromSpec(ocraSuiteSpec), key, question, password);
  }


  /**
   * This method generates an OCRA value for the given question and password, without counter,
   * session information or timestamp.
   *
   * @param ocraSuite the ocra suite object with which to generate the code
   * @param key the shared secret as bytes
   * @param question the question, only to be supplied if supported by the given ocraSuite
   * @param password the optional password
   * @return the OCRA challenge-response string
   * @throws IllegalArgumentException if the suite's HMAC algorithm is not supported
   */
  public static String generateOCRA(OcraSuite ocraSuite, byte [] key, byte [] question, byte [] password)
  throws IllegalArgumentException
  {
    // 1. Create a byte array that is exactly the message we're going to use
    int msgOffset = 0;
    // This message has no session-information or timestamp regions. Use it only with suites whose
    // data input is a question plus an optional password.
    byte [] msg = new byte[ocraSuite.getOcraSuiteEncoding().length + ocraSuite.getCounterLength() + ocraSuite.getQuestionLength() + ocraSuite.getPasswordLength() + 1];

    // 2. Copy the suite string, followed by a zero separator byte
    System.arraycopy(ocraSuite.getOcraSuiteEncoding(), 0, msg, msgOffset, ocraSuite.getOcraSuiteEncoding().length);
    msgOffset += ocraSuite.getOcraSuiteEncoding().length + 1;

    // 3. Question
    if(((question) != null) && (question.length > 0))
    {
      System.arraycopy(question, 0, msg, msgOffset, Math.min(ocraSuite.getQuestionLength(), question.length));
    }
    msgOffset += ocraSuite.getQuestionLength();

    // 4. Password hash
    if ((password != null) && (password.length > 0))
    {
      System.arraycopy(password, 0, msg, msgOffset, Math.min(ocraSuite.getPasswordLength(), password.length));
    }
    msgOffset += ocraSuite.getPasswordLength();

    // 5. Generate HOTP from msg
    return generateOCRA_finish(ocraSuite, key, msg);
  }


  /**
   * This method computes the HMAC of the prepared OCRA message and truncates it
   * to the suite's number of digits.
   *
   * @param ocraSuite the suite from which to create a password
   * @param key the key used as a basis
   * @param msg the message from which to create a password
   * @return the OCRA response string
   */
  private static String generateOCRA_finish(OcraSuite ocraSuite, byte [] key, byte [] msg)
  {
    // Always uses dynamic truncation and never adds a checksum digit, unlike generateOTP.
    byte[] hash = hmac_otp(ocraSuite.getHmacAlgorithm(), key, msg);

    // put selected bytes into result int
    int offset = hash[hash.length - 1] & 0xf;

    int binary =
      ( ( hash[offset] & 0x7f ) << 24 ) | ( ( hash[offset + 1] & 0xff ) << 16 ) | ( ( hash[offset + 2] & 0xff ) << 8 ) | ( hash[offset + 3] & 0xff );

    int otp = (int)(binary % DIGITS_POWER[ocraSuite.getCodeDigits()]);
    String result =  Integer.toString(otp);

    // Pads to the suite's digit count. For example, 8 digits and otp 4567 give "00004567".
    while ( result.length() < ocraSuite.getCodeDigits())
    {
      result = "0" + result;
    }

    return result;
  }
}

package com.solrator.identityGuard.softtoken.client.otp;

import com.solrator.identityGuard.softtoken.client.ClientUtils;

/**
 * Each <code>OcraSuite</code> instance corresponds to a precise instantiation of the OCRA algorithm defined in RFC 6287:
 * what HMAC algorithm is used, the number of output digits and the lengths of the counter, question, password,
 * session information and timestamp inputs.
 */

public class OcraSuite
{
  /** No counter, 6-digits codes, numeric questions. */
  public static final String SUITE_SHA256_6_QN8 = "OCRA-1:HOTP-SHA256-6:QN08";

  /** No counter, 6-digits codes, alphanumeric questions. */
  public static final String SUITE_SHA256_6_QA8 = "OCRA-1:HOTP-SHA256-6:QA08";

  /** No counter, 8-digits codes, numeric questions. */
  public static final String SUITESPEC_SHA256_8_QN8 = "OCRA-1:HOTP-SHA256-8:QN08";

  /** No counter, 8-digits codes, alphanumeric questions. */
  public static final String SUITE_SHA256_8_QA8 = "OCRA-1:HOTP-SHA256-8:QA08";


  /**
   *  Returns an OCRA question suite string parametrized with the specified number of digits.
   *  
   *  @param codeNumberOfDigits the number of digits for the OTP code
   *  @return the corresponding suite string ("OCRA-1:HOTP-SHA256-6:QA08" or "OCRA-1:HOTP-SHA256-8:QA08")
   *  @throws IllegalArgumentException if the specified number of digits is neither 6 nor 8
   */
  public static String ocraQASuiteForLength(int codeNumberOfDigits)
  {
    // Only 6 and 8 digits have a predefined alphanumeric-question suite. Any other count throws
    // without a message.
    switch(codeNumberOfDigits)
    {
    case 6:
      return SUITE_SHA256_6_QA8;
    case 8:
      return SUITE_SHA256_8_QA8;
    default:
      throw new IllegalArgumentException();
    }
  }


  /**
   * Parse the supplied OCRA suite formatted string into a suite object you can pass to
   * OneTimePasswordAlgorithm.generateOCRA(). There is no verification that the given
   * OCRA suite is supported so if you pass an invalid one in an exception might be thrown.
   *
   * @param ocraSuiteFormattedString the formatted OCRA suite string
   * @return an OcraSuite object from the supplied String
   */
  public static OcraSuite ocraSuiteFromSpec(String ocraSuiteFormattedString)
  {
    // Example: "OCRA-1:HOTP-SHA256-8:QN08" gives SHA-256, 8 digits, no counter, a 128-byte
    // question and zero-length password, session and timestamp fields.
    OcraSuite retValue = new OcraSuite();

    // The spec is stored and encoded exactly as supplied. Only the parsing below uses a lowercased
    // copy, so the case of the supplied string changes the HMAC input.
    retValue.ocraSuite = ocraSuiteFormattedString;
    retValue.ocraSuiteEncoding = ClientUtils.getUtf8Bytes(retValue.ocraSuite);

    String ocraSuite = retValue.ocraSuite.toLowerCase();
    // The spec needs at least two colons. Otherwise indexOf returns -1 and substring throws
    // StringIndexOutOfBoundsException, not IllegalArgumentException.
    int colonPos = ocraSuite.indexOf(':');

    String ocraVersion = ocraSuite.substring(0, colonPos);
    int nextColonPos = ocraSuite.indexOf(':', colonPos+1);

    String ocraCryptoFunction = ocraSuite.substring(colonPos+1, nextColonPos);
    String ocraDataInput = ocraSuite.substring(nextColonPos+1);

    // Parse version
    if(!ocraVersion.equals("ocra-1"))
    {
      throw new IllegalArgumentException("Unknown OCRA version; only version 1 is supported");
    }

    // Parse crypto function
    if(ocraCryptoFunction.indexOf("-sha1-") > 1)
    {
      retValue.hmacAlgorithm = OneTimePasswordAlgorithm.HMAC_ALG_SHA1;
    }
    else if(ocraCryptoFunction.indexOf("-sha256-") > 1)
    {
      retValue.hmacAlgorithm = OneTimePasswordAlgorithm.HMAC_ALG_SHA256;
    }
    else
    {
      throw new IllegalArgumentException("Unknown crypto function for use in OCRA: " + ocraCryptoFunction);
    }
    // The digit count is whatever follows the last '-', so "hotp-sha256-6" gives 6. A non-numeric
    // tail throws NumberFormatException.
    retValue.codeDigits = Integer.parseInt(ocraCryptoFunction.substring(ocraCryptoFunction.lastIndexOf('-')+1, ocraCryptoFunction.length()));

    // Counts above 8 are refused because the powers-of-ten table in OneTimePasswordAlgorithm stops
    // at 10^8.
    if(retValue.codeDigits > 8)
    {
      throw new IllegalArgumentException("This HOTP implementation only supports up to 8 digits");
    }

    // Parse data input
    if (ocraDataInput.startsWith("c-"))
    {
      // A counter always takes 8 bytes, the size of a Java long.
      retValue.counterLength = 8;
    }
    // After the optional counter, the data input must begin with a question.
    if(!(ocraDataInput.startsWith("q") || ocraDataInput.startsWith("c-q")))
    {
      throw new IllegalArgumentException("Invalid OCRA data input specification: " + ocraDataInput);
    }
    // The declared question format and size (QN08, QA08 and so on) are ignored. Every question
    // occupies 128 bytes in the message.
    retValue.questionLength = 128; // fixed length for simplicity of implementation

    // Only a SHA-1 password hash is recognized, sized to its 20-byte digest. Any other password
    // hash name leaves the length at 0.
    if(ocraDataInput.indexOf("-psha1") > 1)
    {
      retValue.passwordLength = 20;
    }

    // Any "-s" element reserves 64 bytes, whatever size it declares.
    if (ocraDataInput.indexOf("-s") > 1)
    {
      retValue.sessionInformationLength = 64;
    }

    if (ocraDataInput.indexOf("-t") > 1)
    {
      retValue.timeStampLength = 8;
    }

    return retValue;
  }


  /**
   * Converts the current object to its <code>String</code> representation.
   *
   * <p>This method overrides <code>Object#toString()</code>.
   *
   * @return the <code>String</code> representation of this <code>OcraSuite</code>
   */
  @Override
  public String toString()
  {
    return ocraSuite;
  }


  /**
   * Returns the string that was used to build this object.
   * It will be in a format similar to: "OCRA-1:HOTP-SHA256-6:QA08"
   *
   * @return this object's ocraSuite string
   */
  public String getOcraSuite()
  {
    return ocraSuite;
  }


  /**
   * Returns the encoding of the string that was used to build this object.
   * 
   * It corresponds to the UTF-8 byte sequence of the result of <code>getOcraSuite()</code>.
   *
   * @return this object's ocraSuite string encoding
   * @see #getOcraSuite()
   */
  public byte[] getOcraSuiteEncoding()
  {
    return ocraSuiteEncoding;
  }


  /**
   * Returns the name of the HMAC algorithm used by this object.
   * 
   * @return the HMAC algorithm name
   */
  public String getHmacAlgorithm()
  {
    return hmacAlgorithm;
  }


  /**
   * Returns the number of output digits of this object.
   * 
   * @return the equivalent of the <code>CodeDigits</code> variable
   */
  public int getCodeDigits()
  {
    return codeDigits;
  }


  /**
   * Returns the counter byte sequence length of this object.
   * 
   * @return 8 if the suite bears a counter component, 0 otherwise.
   */
  public int getCounterLength()
  {
    return counterLength;
  }


  /**
   * Returns the question byte sequence (Q) length of this object. 
   * <br>For simplicity of implementation, it is always taken to be 128. 
   * <code>OneTimePasswordAlgorithm</code> truncates longer input to this length.
   * @return the equivalent of the <code>QuestionLength</code> variable
   */
  public int getQuestionLength()
  {
    return questionLength;
  }


  /**
   * Returns the password byte sequence (P) length of this object.
   * 
   * @return 20 if <code>-PSHA1</code> is part of the suite, 0 otherwise
   */
  public int getPasswordLength()
  {
    return passwordLength;
  }


  /**
   * Returns the session information byte sequence (S) length of this object.
   * 
   * @return 64 if <code>-S</code> is part of the suite, 0 otherwise.
   */
  public int getSessionInformationLength()
  {
    return sessionInformationLength;
  }


  /**
   * Returns the timestamp byte sequence (T) length of this object.
   * 
   * @return 8 if <code>-T</code> is part of the suite, 0 otherwise.
   */
  public int getTimeStampLength()
  {
    return timeStampLength;
  }


  /**
   * A length left at 0 means the suite has no such input, and the message builders reserve no
   * space for it.
   */
  String ocraSuite;
  byte[] ocraSuiteEncoding;
  String hmacAlgorithm;
  int codeDigits;
  int counterLength;
  int questionLength;
  int passwordLength;
  int sessionInformationLength;
  int timeStampLength;
}

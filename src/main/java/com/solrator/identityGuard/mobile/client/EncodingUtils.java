package com.solrator.identityGuard.mobile.client;

import com.solrator.identityGuard.softtoken.client.ClientUtils;

import java.math.BigInteger;

/**
 * Base64 of the identity data and the OCRA question of a numeric challenge.
 */
public class EncodingUtils {

  public static String encode(byte[] data, boolean urlSafe, int lineLength) {
    return ClientUtils.base64Encode(data, urlSafe, lineLength);
  }

  public static byte[] decode(String base64) {
    return ClientUtils.base64Decode(base64);
  }

  /**
   * The question bytes of a numeric (QN) OCRA challenge, as RFC 6287 builds them: the decimal
   * value in hex, left-aligned and padded with zeros.
   */
  public static byte[] toChallengeBytes(String challenge) {
    String hex = new BigInteger(challenge.trim(), 10).toString(16);
    if (hex.length() % 2 != 0) {
      hex = hex + "0";
    }
    return ClientUtils.convertHexStringToByteArray(hex);
  }
}

package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.softtoken.client.ClientUtils;
import com.solrator.identityGuard.softtoken.client.crypto.HmacSha256;

/**
 * Base64 (standard alphabet, with padding) and the encoding of device data into the secret from
 * which DeviceKeyManager derives the storage key.
 */
public class Base64Codec {

  public static byte[] decode(String base64) {
    return ClientUtils.base64Decode(base64);
  }

  public static String encode(byte[] data, boolean urlSafe, int lineLength) {
    return ClientUtils.base64Encode(data, urlSafe, lineLength);
  }

  /**
   * @return HMAC-SHA256 of the device data keyed with the salt
   */
  public static byte[] encode(byte[] salt, byte[] deviceData) {
    HmacSha256 hmac = new HmacSha256();
    hmac.init(salt);
    hmac.update(deviceData, 0, deviceData.length);
    return hmac.doFinal();
  }
}

package com.solrator.identityGuard.mobile.client.crypto;

/**
 * A keyed pseudo-random function (an HMAC) for Pbkdf2. doFinal returns the MAC and leaves the PRF
 * keyed for the next message.
 */
public interface Prf {

  void init(byte[] key);

  void update(byte[] input, int offset, int len);

  void update(byte input);

  byte[] doFinal();

  int getMacLength();
}

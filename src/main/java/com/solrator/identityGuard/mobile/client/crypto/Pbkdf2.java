/*
 * Implements PBKDF2 over a pluggable Prf, defaulting to HmacSha1 when none is set. kdf keys the
 * Prf with the password once, and computeBlock builds each output block from the salt and a 4-byte
 * block index, XOR-ing the chained MAC outputs together.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.softtoken.client.crypto.HmacSha1;

public class Pbkdf2 {

  private Prf prf;

  /**
   * Relies on doFinal leaving prf keyed by init and ready for the next message. The block index is
   * fed big-endian, so index 1 becomes bytes 00 00 00 01.
   */
  private byte[] computeBlock(byte[] password, byte[] salt,
      int iterations, int blockIndex) {
    prf.update(salt, 0, salt.length);
    for (int i = 3; i >= 0; i--) {
      prf.update((byte) ((blockIndex >> (i << 3)) & 0xFF));
    }
    byte[] block = prf.doFinal();
    byte[] u = block;
    for (int i = 2; i <= iterations; i++) {
      prf.update(u, 0, u.length);
      u = prf.doFinal();
      for (int j = 0; j < block.length; j++) {
        block[j] ^= u[j];
      }
    }
    return block;
  }

  public byte[] kdf(byte[] password, byte[] salt, int iterations,
      int keyLength) {
    if (keyLength > 0x186A0) { // upper limit on the requested key length
      throw new RuntimeException("Too much data requested from KDF");
    }
    if (prf == null) {
      prf = new HmacSha1();
    }
    int macLength = prf.getMacLength();
    // Ceiling division: with a 20-byte MAC and keyLength 50, blockCount is 49/20+1 = 3, and
    // lastBlockLen is 50-40 = 10.
    int blockCount = ((keyLength - 1) / macLength) + 1;
    int lastBlockLen = keyLength - ((blockCount - 1) * macLength);
    byte[] data = new byte[keyLength];
    prf.init(password);
    int offset = 0;
    for (int i = 1; i <= blockCount; i++) {
      byte[] block = computeBlock(password, salt, iterations, i);
      if (i == blockCount) {
        System.arraycopy(block, 0, data, offset, lastBlockLen);
      } else {
        System.arraycopy(block, 0, data, offset, block.length);
      }
      offset += macLength;
    }
    return data;
  }

  public void setPrf(Prf prf) {
    this.prf = prf;
  }
}

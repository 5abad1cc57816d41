package com.solrator.identityGuard.mobile.client.crypto;

/**
 * A source of random bytes: the soft-token library's RandomGeneratorIntf under the name the SDK
 * uses.
 */
public interface RandomGeneratorIntf extends com.solrator.identityGuard.softtoken.client.crypto.RandomGeneratorIntf {
}

/*
 * Adapts a SecureRandom using the SHA1PRNG algorithm to RandomGeneratorIntf, filling caller
 * buffers with random bytes.
 */
package com.solrator.identityGuard.softtoken.client;

import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public class RandomGeneratorRandomSource implements RandomGeneratorIntf {
	private SecureRandom	m_random	= null;

	public RandomGeneratorRandomSource() {
		try {
			m_random = SecureRandom.getInstance("SHA1PRNG");
		} catch (GeneralSecurityException e) {
			// Construction fails with an unchecked exception when no provider offers SHA1PRNG.
			throw new RuntimeException("No SHA1PRNG available", e);
		}
	}

	public void nextBytes(byte[] bytes) {
		// Null and zero-length arrays are left untouched rather than passed on.
		if (bytes != null && bytes.length != 0) {
			m_random.nextBytes(bytes);
		}
	}
}

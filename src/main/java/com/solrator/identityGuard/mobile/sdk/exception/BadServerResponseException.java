package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the server answers with an unexpected response.
 */
public class BadServerResponseException extends IdentityGuardMobileException {

	public BadServerResponseException(String arg) {
		super(arg);
	}

}

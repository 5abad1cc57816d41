package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a value is not valid Base64.
 */
public class BadBase64EncodingException extends IdentityGuardMobileException {

	public BadBase64EncodingException() {
		super("The value is not valid Base64.");
	}

	public BadBase64EncodingException(String arg) {
		super(arg);
	}

}

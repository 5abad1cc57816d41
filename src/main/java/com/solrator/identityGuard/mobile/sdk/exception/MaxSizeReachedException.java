package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a response is larger than the allowed maximum size.
 */
public class MaxSizeReachedException extends IdentityGuardMobileException {

	public MaxSizeReachedException() {
		super("The response exceeds the maximum allowed size.");
	}

	public MaxSizeReachedException(String arg) {
		super(arg);
	}

}

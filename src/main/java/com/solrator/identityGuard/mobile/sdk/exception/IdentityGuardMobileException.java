package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Base class of the checked exceptions thrown by the SDK.
 */
public class IdentityGuardMobileException extends Exception {

	public IdentityGuardMobileException() {
		super();
	}

	public IdentityGuardMobileException(String arg) {
		super(arg);
	}

}

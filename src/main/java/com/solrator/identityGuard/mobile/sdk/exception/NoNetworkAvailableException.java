package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the device has no network connection.
 */
public class NoNetworkAvailableException extends IdentityGuardMobileException {

	public NoNetworkAvailableException() {
		super("No network is available.");
	}

}

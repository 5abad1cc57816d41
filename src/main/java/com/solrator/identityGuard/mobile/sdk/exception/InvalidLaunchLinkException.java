package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when a launch link cannot be parsed.
 */
public class InvalidLaunchLinkException extends IdentityGuardMobileException {

	public InvalidLaunchLinkException(String arg) {
		super(arg);
	}

}

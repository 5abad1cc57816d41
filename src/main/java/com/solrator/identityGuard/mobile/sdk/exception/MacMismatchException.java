package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Thrown when the MAC of a message does not match its content.
 */
public class MacMismatchException extends IdentityGuardMobileException {

	public MacMismatchException() {
		super("The MAC does not match the message.");
	}

}

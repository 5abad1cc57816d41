package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Exception thrown when the SDK fails to connect to the remote server.
 */
public class ConnectionFailedException extends IdentityGuardMobileException {
	
	/**
	 * Uses a fixed generic message. Use the String constructor to carry specific failure details.
	 */
	public ConnectionFailedException() {
		super("Failed to obtain a connection to the remote server.");
	}

	public ConnectionFailedException(String arg) {
		super(arg);
	}

}

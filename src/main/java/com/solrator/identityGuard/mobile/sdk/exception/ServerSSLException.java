package com.solrator.identityGuard.mobile.sdk.exception;


/**
 * Exception thrown when there is a SSL certificate problem that prevents the SDK from connecting to the remote server.
 */
public class ServerSSLException extends ConnectionFailedException {
	
	/**
	 * A handler for ConnectionFailedException also catches this type. Catch this one first to tell
	 * certificate failures apart.
	 */
	public ServerSSLException() {
		super("There was an issue with the SSL certificate from the remote server.");
	}

	public ServerSSLException(String arg) {
		super(arg);
	}

}

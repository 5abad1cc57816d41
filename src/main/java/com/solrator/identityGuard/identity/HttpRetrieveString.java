package com.solrator.identityGuard.identity;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * This class retrieves a string.
 */
class HttpRetrieveString extends HttpRetrieveBytes {
    /**
     * Constructor
     * @param location The location of the content.
     * @param post 'true' if a POST should be performed.
     * @param maximumSize The maximum number of bytes the response can contain.
     * @param parms Parameters to contain in the request.
     * @throws Exception
     */
	HttpRetrieveString(String location, boolean post, int maximumSize, Map<String,String> parms) throws Exception {
		super(location, post, maximumSize, parms);
	}

    /**
     * Converts the retrieved bytes of the HTTP request to a string.
     * @return The string that was retrieved via HTTP.
     */
	String getString() {
		// Stays null when no body bytes were read.
		String value = null;
		if (getBytes() != null) {
			try {
				// Every Java platform supports UTF-8, so the empty catch is not reached in
				// practice.
				value = new String(getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {}
		}
		return value;
	}
}

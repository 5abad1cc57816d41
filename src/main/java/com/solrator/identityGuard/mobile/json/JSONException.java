package com.solrator.identityGuard.mobile.json;

/**
 * Should be thrown when a JSON exception occurs inside one of the JSON objects
 */
public class JSONException extends Exception{
	private static final long serialVersionUID = -3788906005279847283L;

	/**
	 * The reason text becomes the message returned by getMessage.
	 */
	public JSONException(String reason)	{
		super(reason);
	}

}

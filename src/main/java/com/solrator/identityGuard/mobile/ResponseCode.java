/*
 * Result codes passed to setResult: OK is 0, CANCEL is 1 and EXIT is 2.
 */
package com.solrator.identityGuard.mobile;

public class ResponseCode
{
	/**
	 * The value 0 is the same as Activity.RESULT_CANCELED, which an activity returns when it
	 * finishes without calling setResult.
	 */
	public static final int	OK		= 0;
	public static final int	CANCEL	= OK + 1;
	public static final int	EXIT	= CANCEL + 1;
}

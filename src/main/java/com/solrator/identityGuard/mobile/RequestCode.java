/*
 * Request codes for startActivityForResult, used to tell results apart in onActivityResult. Each
 * constant is one more than the one before it, so the 21 values run from 0 to 20 and are all
 * distinct. For example, OTP_RESPONSE is 3 and HELP is 5.
 */
package com.solrator.identityGuard.mobile;

@SuppressWarnings("nls")
public class RequestCode
{
	/**
	 * Because every value builds on the one before it, inserting a constant shifts all the codes
	 * after it, so handlers must compare by name and not by number.
	 */
	public static final int	IDLE_TIMEOUT		= 0;
	public static final int	PIN_RESULT			= IDLE_TIMEOUT + 1;
	public static final int	UNLOCK				= PIN_RESULT + 1;
	public static final int	OTP_RESPONSE		= UNLOCK + 1;
	public static final int	ADD_ID				= OTP_RESPONSE + 1;
	public static final int	HELP				= ADD_ID + 1;
	public static final int	SETTINGS			= HELP + 1;
	public static final int	PIN_SET				= SETTINGS + 1;
	public static final int	PIN_CLEAR			= PIN_SET + 1;
	public static final int	PIN_CHANGE_VERIFY	= PIN_CLEAR + 1;
	public static final int	EDIT				= PIN_CHANGE_VERIFY + 1;
	public static final int	NEW_PIN				= EDIT + 1;
	public static final int	TRANSACTION_LIST	= NEW_PIN + 1;
	public static final int	TRANSACTION_DETAILS	= TRANSACTION_LIST + 1;
	public static final int	TRANSACTION_CONFIRM	= TRANSACTION_DETAILS + 1;
	public static final int	TRANSACTION_CONCERN	= TRANSACTION_CONFIRM + 1;
	public static final int	QR_CODE_SCAN		= TRANSACTION_CONCERN + 1;
	public static final int	PIN_VERIFY			= QR_CODE_SCAN + 1;
	public static final int	REGISTER_FACE		= PIN_VERIFY + 1;
	public static final int	AUTHENTICATE_FACE	= REGISTER_FACE + 1;
	public static final int	PIN_VERIFY_FACE		= AUTHENTICATE_FACE + 1;
}

package com.zaldedor.sdk.matcher;

/**
 * Excepción lanzada desde la clase Matcher
 * 
 */

public class MatcherException extends Exception 
{
	/**
	 * Null when the integer constructor receives a code with no matching constant.
	 */
	private MatcherExceptionType exceptionType;
	

	/**
	 * Constructor 
	 * @param type	Entero que representa el tipo de la excepción
	 */
	public MatcherException(int type) 
	{
		// getEnum returns null for unknown codes, so getExceptionType can return null.
		exceptionType = MatcherExceptionType.getEnum(type);
	}
	
	/**
	 * Constructor 
	 * @param type	Tipo de la excepción
	 */
	public MatcherException(MatcherExceptionType type) 
	{
		// Stored as given, null included.
		exceptionType = type;
	}
	
	/**
	 * Función que devuelve el tipo de excepción
	 * @return tipo de excepción
	 */
	public MatcherExceptionType getExceptionType() 
	{
		return this.exceptionType;
	}
}

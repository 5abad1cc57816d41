package com.zaldedor.sdk.matcher;

/**
 * Enumerado con los tipos de errores que puede generar la clase Matcher
 *
 */
public enum MatcherExceptionType
{
	/**
	 * El error no está definido
	 */
	Undefined(20000),
	
	/**
	 * Tipo de nivel de seguridad inválida
	 */
	InvalidSecurityLevel(20001),
	
	/**
	 * Tipo de fiabilidad de plantilla no válida
	 */
	InvalidTemplateReliability(20002),
	
	/**
	 * Tipo de Matcher no válido
	 */
	InvalidMatcherType(20003),
	
	/**
	 * Número de usuarios a comparar no válido
	 */
	InvalidNumUsers(20101),

	/**
	 * Número de resultados no válido
	 */
	InvalidNumResults(20102),
	
	/**
	 * Estructura de plantilla no válida
	 */
	InvalidTemplate(20103),
	
	/**
	 * Estructura de usuario no válida
	 */
	InvalidUser(20104),
	
	/**
	 * Identificación no iniciada
	 */
	IdentificationNotStarted(20105),
	
	/**
	 * Identificación en progreso
	 */
	IdentificationInProgress(20106),

	/**
	 * Identificación ya terminada
	 */
	IdentificationFinished(20107);
	
	/**
	 * Codes start at 20000, apart from LicenseExceptionType's 0 to 26. Setup errors use 2000x and
	 * identification and data errors use 201xx, so these codes do not match ordinals.
	 */
	private int _value;
	
	private  MatcherExceptionType(int value) 
	{
        _value = value;
    }
	
	public static int getValue(MatcherExceptionType value)
	{
		if(value == null)
		{
			throw new NullPointerException();
		}
		
		return value._value;
	}
	
	/**
	 * Converts by code, not by ordinal.
	 */
	public static MatcherExceptionType getEnum(int value)
	{
		for (MatcherExceptionType i : MatcherExceptionType.values())
		{
			if(i._value == value)
				return i;
		}
		
		// Reached only for an unknown code, so MatcherException can end up with a null type.
		return null;
	}	
}

package com.zaldedor.sdk.matcher;

/**
 * Enumerador para el nivel de autenticación con el que se quiere que sea ejecutado el matcher
 */
public enum MatchingSecurityLevel
{
	/**
	 * Nivel de seguridad medio.
	 */
	MediumSecurityLevel(0),
	
	/**
	 * Nivel de seguridad medio - alto.
	 */
	MediumHighSecurityLevel(1),
	
	/**
	 * Nivel de seguridad alto.
	 */
	HighSecurityLevel(2),
	
	/**
	 * Nivel de seguridad muy alto.
	 */
	VeryHighSecurityLevel(3),
	
	/**
	 * Nivel de seguridad máxima.
	 */
	HighestSecurityLevel(4);
	
	/**
	 * Codes 0 to 4 rise with the security level. setMatchingSecurityLevel sends this code to the
	 * native side, so renumbering would change the level applied.
	 */
	private int _value;
	
	private MatchingSecurityLevel(int value) 
	{
        _value = value;
    }
	
	/**
	 * Obtiene un entero que representa el tipo de MatchingSecurityLevel
	 * 
	 * @param value tipo de MatchingSecurityLevel del que obtener el entero que lo representa
	 * @return entero que representa al tipo de MatchingSecurityLevel
	 */
	public static int getValue(MatchingSecurityLevel value)
	{
		// Null is rejected rather than mapped to a default level.
		if(value == null)
		{
			throw new NullPointerException();
		}
		
		return value._value;
	}
	
	/**
	 * Obtiene un tipo de MatchingSecurityLevel a partir de un entero que lo representa
	 * 
	 * @param value entero del que se quiere obtener el tipo de MatchingSecurityLevel
	 * @return tipo de MatchingSecurityLevel
	 */
	public static MatchingSecurityLevel getEnum(int value)
	{
		for (MatchingSecurityLevel i : MatchingSecurityLevel.values())
		{
			if(i._value == value)
				return i;
		}
		
		// Reached for an unknown code. getMatcherSecurityLevel then returns null.
		return null;
	}	
}

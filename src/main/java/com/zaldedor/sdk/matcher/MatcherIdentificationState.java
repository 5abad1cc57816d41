package com.zaldedor.sdk.matcher;

/**
 * Enumerador del estado de la identificación
 */
public enum MatcherIdentificationState
{
	/**
	 * La identificación no ha empezado.
	 */
	NotStarted(0),
	
	/**
	 * La identificación está en progreso.
	 */
	InProgress(1),
	
	/**
	 * La identificación ha finalizado.
	 */
	Finished(2);
	
	/**
	 * The codes 0, 1 and 2 match the ordinals, but conversion always uses the stored code.
	 */
	private int _value;
	
	private MatcherIdentificationState(int value) 
	{
        _value = value;
    }
	
	/**
	 * Permite obtener el entero que representa el tipo de MatcherIdentificationState
	 * 
	 * @param value tipo de MatcherIdentificationState del que obtener el entero que lo representa
	 * @return entero que representa al tipo de MatcherIdentificationState
	 */
	public static int getValue(MatcherIdentificationState value)
	{
		if(value == null)
		{
			throw new NullPointerException();
		}
		
		return value._value;
	}
	
	/**
	 * Permite obtener el tipo de MatcherIndentificationState a partir del entero que lo representa
	 * 
	 * @param value  entero que representa el tipo de MatcherIdentificationState
	 * @return tipo de MatcherIdentificationState
	 */
	public static MatcherIdentificationState getEnum(int value)
	{
		// Converts by code. Matcher.getMatcherIdentificationState passes the native result through
		// this method.
		for (MatcherIdentificationState i : MatcherIdentificationState.values())
		{
			if(i._value == value)
				return i;
		}
		
		// Reached for any code outside 0 to 2. Matcher.getMatcherIdentificationState then returns
		// null.
		return null;
	}	
}

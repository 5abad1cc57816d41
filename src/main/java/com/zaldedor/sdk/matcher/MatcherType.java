package com.zaldedor.sdk.matcher;

/**
 * Enumerador con los tipos de motor de comparación
 */
public enum MatcherType
{
	/**
	 * The codes match the ordinals, but conversion always uses the stored code.
	 */
	Any(0),     // Es el defecto valor del enum, para que haya cero.
	Full(1),
	Windows(2),
	Silverlight(3),
	/**
	 * The three-argument MatcherConfigurationManager constructor always sets this type.
	 */
	Android(4);
	
	private int _value;
	
	private MatcherType(int value) 
	{
        _value = value;
    }
	
	/**
	 * Obtiene un entero que representa el tipo de MatcherType
	 *
	 * @param value tipo de matcher del que obtener el entero que lo representa
	 * @return entero que representa al tipo de Matcher
	 */
	public static int getValue(MatcherType value)
	{
		if(value == null)
		{
			throw new NullPointerException();
		}
		
		return value._value;
	}
	
	/**
	 * Obtiene un tipo de MatcherType a partir del entero que lo representa
	 *
	 * @param value entero que representa el tipo matcher
	 * @return objeto de tipo MatcherType
	 */
	public static MatcherType getEnum(int value)
	{
		for (MatcherType i : MatcherType.values())
		{
			if(i._value == value)
				return i;
		}
		
		// Reached for an unknown code. MatcherConfigurationManager.getMatcherType then returns
		// null.
		return null;
	}	
}

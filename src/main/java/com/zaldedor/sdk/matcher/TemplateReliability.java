package com.zaldedor.sdk.matcher;

/**
 * Enumerador para el nivel de fiabilidad con el que se quiere que sea ejecutado el matcher
 */
public enum TemplateReliability
{
	/**
	 * Fiabilidad de plantilla media
	 */
	MediumTemplateReliability(0),
	
	/**
	 * Fiabilidad de plantilla alta
	 */
	HighTemplateReliability(1),
	
	/**
	 * Fiabilidad de plantilla muy alta
	 */
	VeryHighTemplateReliability(2),
	
	/**
	 * Fiabilidad de plantilla extrema
	 */
	ExtremeTemplateReliability(3);
	
	/**
	 * Codes 0 to 3 rise with the reliability level. setTemplateReliability sends this code to the
	 * native side, so renumbering would change the level applied.
	 */
	private int _value;
	
	private TemplateReliability(int value) 
	{
        _value = value;
    }
	
	/**
	 * Obtiene un entero que representa el tipo de Template reliability
	 * 
	 * @param value tipo de Template reliability del que obtener el entero que lo representa
	 * @return entero que representa al tipo TemplateReliability
	 */
	public static int getValue(TemplateReliability value)
	{
		// Null is rejected rather than mapped to a default level.
		if(value == null)
		{
			throw new NullPointerException();
		}
		
		return value._value;
	}
	
	/**
	 * Obtiene un tipo Template reliability a partir de un entero que lo representa
	 * 
	 * @param value entero del que obtener el tipo Template reliability
	 * @return object con el tipo Template reliability
	 */
	public static TemplateReliability getEnum(int value)
	{
		for (TemplateReliability i : TemplateReliability.values())
		{
			if(i._value == value)
				return i;
		}
		
		// Reached for an unknown code. getTemplateReliability then returns null.
		return null;
	}	
}

/*
 * Defines two liveness modes with integer codes and a lookup by constant name.
 */
package com.zaldedor.fphiwidgetcore;

/**
 * 	Tipo de Liveness
 *
 */
public enum WidgetLivenessMode
{
	/** Liveness desactivado */
	LIVENESS_NONE (0),
	/** Liveness Pasivo */
	LIVENESS_PASSIVE (3);
	
	private final int value;
	WidgetLivenessMode(int d)
	{
		value = d;
	}
	
	/**
	 * An unmatched or null name runs i to the end, throwing ArrayIndexOutOfBoundsException.
	 */
	public static WidgetLivenessMode setValue(String value)
	{
		int i;
		for(i=0;i<WidgetLivenessMode.values().length && !WidgetLivenessMode.values()[i].name().equals(value);i++)
		{
		}
		return WidgetLivenessMode.values()[i];
	}

	public final int getValue() { return value; }

}

package com.zaldedor.fphiwidgetcore;

import java.util.Objects;

/**
 * 	Tipo de excepción del widget
 */
public enum WidgetExceptionType
{
	/**
	 * The numbers, not the ordinals, are the parceled form. Constants can be reordered, but a
	 * number must not change.
	 */
	None (0),
	/**  Tipo de excepción desconocida */
	Unknown (1),
	/** Error en la licencia de extracción */
	ExtractionLicenseError (2),
	/** Error no esperado durante el proceso de captura */
	UnexpectedCaptureError (3),
	/** Error al no estar inializado el control */
	ControlNotInitializedError (4),
	/** Error al iniciarse el hardware */
	HardwareError (5),
	/** Error al existir mala configuración */
	BadExtractorConfiguration (6),
	/** La captura ha sido parada manualmente */
	StoppedManually (7),
	/** Se ha excedido el timeout de la fase */
	Timeout (8),
	/** Permiso de cámara denegado */
	CameraPermissionDenied (9),
	/** Permiso de configuración denegado */
	SettingsPermissionDenied (10),
	/** Permiso de almacenamiento denegado */
	WriteStoragePermissionDenied (11),
	/** Error de configuración */
	BadConfiguration (12);

	private int _value;
	private WidgetExceptionType(int value)
	{
		_value = value;
	}
	public static int getValue(WidgetExceptionType exp)
	{
		Objects.requireNonNull(exp);
		return exp._value;
	}
	/**
	 * Returns null for a number with no constant. WidgetException's creator maps that null to
	 * Unknown.
	 */
	public static WidgetExceptionType getEnum(int exp)
	{
		WidgetExceptionType[] arr = WidgetExceptionType.values();
		for (int i = 0; i < arr.length; ++i)
			if (arr[i]._value == exp)
				return arr[i];
		return null;
	}
};

package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * La Enumeración de Modos de Extracción define las diferentes variedades en las que se procesarán las imágenes y sus detecciones.
 * Hay un objetivo específico que acompaña a cada uno de los ajustes; cada modo habilita parte del proceso para optimizar el rendimiento de la actividad.
 */
public enum ExtractionMode {
    /**
     * Define la extracción como ninguna.
     */
    None(0x0),
    /**
     * La extracción global de una imagen único. El objetivo es lograr la mejor resolución posible como condición inicial. Las funciones de la API y estrategias vinculadas a este modo de extracción incluyen el Registro.
     */
    Register(0x1),
    /**
     * La fase de seguimiento para una detección existente. El objetivo es proteger un seguimiento preciso, a expensas de la velocidad.
     */
    Authenticate(0x2);

    /**
     * Stores the integer code that getValue returns and getEnum matches against.
     */
    ExtractionMode(int i) {
        this._value = i;
    }

    public static int getValue(ExtractionMode mode) {
        Objects.requireNonNull(mode);
        return mode._value;
    }

    /**
     * Matches on the stored code, not on the Java ordinal. Returns null when no constant has that
     * code, so callers must handle null.
     */
    public static ExtractionMode getEnum(int ordinal) {
        for (ExtractionMode mode : ExtractionMode.values()) {
            if (mode._value == ordinal) return mode;
        }
        return null;
    }

    private int _value;
}

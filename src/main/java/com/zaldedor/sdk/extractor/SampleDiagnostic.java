package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Mirror of the native per-sample codes.
 */
public enum SampleDiagnostic {
    NotRated(0),
    Ok(1),
    FaceTooClose(2),
    FaceTooFar(3);

    private int _value;

    private SampleDiagnostic(int value) {
        _value = value;
    }

    public static int getValue(SampleDiagnostic value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static SampleDiagnostic getEnum(int value) {
        SampleDiagnostic[] values = SampleDiagnostic.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];
        return null;
    }
}

package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Mirror of the native final extraction codes.
 */
public enum FinalDiagnostic {
    NotRated(0),
    TemplateCreated(1);

    private int _value;

    private FinalDiagnostic(int value) {
        _value = value;
    }

    public static int getValue(FinalDiagnostic value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static FinalDiagnostic getEnum(int value) {
        FinalDiagnostic[] values = FinalDiagnostic.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];
        return null;
    }
}

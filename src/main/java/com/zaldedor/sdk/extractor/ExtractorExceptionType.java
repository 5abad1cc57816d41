package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Types of ExtractorException; the codes are those the native extractor throws.
 */
public enum ExtractorExceptionType {
    InvalidLicense(30001),
    InvalidQualityPrecision(30002);

    private int _value;

    private ExtractorExceptionType(int value) {
        _value = value;
    }

    public static int getValue(ExtractorExceptionType value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static ExtractorExceptionType getEnum(int value) {
        ExtractorExceptionType[] values = ExtractorExceptionType.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];
        return null;
    }
}

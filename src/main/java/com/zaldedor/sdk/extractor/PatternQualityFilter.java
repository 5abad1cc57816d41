package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Pattern quality filter levels exchanged with native code.
 */
public enum PatternQualityFilter {
    Off(0);

    private int _value;

    private PatternQualityFilter(int value) {
        _value = value;
    }

    public static int getValue(PatternQualityFilter value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static PatternQualityFilter getEnum(int value) {
        PatternQualityFilter[] values = PatternQualityFilter.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];
        return null;
    }
}

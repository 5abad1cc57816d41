package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Image quality filter levels exchanged with native code.
 */
public enum ImageQualityFilter {
    Off(0),
    Low(1);

    private int _value;

    private ImageQualityFilter(int value) {
        _value = value;
    }

    public static int getValue(ImageQualityFilter value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static ImageQualityFilter getEnum(int value) {
        ImageQualityFilter[] values = ImageQualityFilter.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];
        return null;
    }
}

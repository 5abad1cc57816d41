package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Liveness detection precision levels exchanged with native code.
 */
public enum LivenessDetectionPrecision {
    Off(0);

    private int _value;

    private LivenessDetectionPrecision(int value) {
        _value = value;
    }

    public static int getValue(LivenessDetectionPrecision value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Returns null for a code with no constant.
     */
    public static LivenessDetectionPrecision getEnum(int value) {
        LivenessDetectionPrecision[] values = LivenessDetectionPrecision.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];
        return null;
    }
}

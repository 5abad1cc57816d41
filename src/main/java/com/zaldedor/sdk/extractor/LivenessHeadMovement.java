/*
 * Head-movement directions with native integer codes 0 to 4 and static conversions in both
 * directions.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public enum LivenessHeadMovement {    
    None(0),
    CenterLeft(1),
    CenterRight(2),
    CenterUp(3),
    CenterDown(4);

    private int _value;

    private LivenessHeadMovement(int value) {
        _value = value;
    }

    public static int getValue(LivenessHeadMovement value) {
        Objects.requireNonNull(value);
        return value._value;
    }

    /**
     * Scans the five constants, and a code outside 0 to 4 yields null.
     */
    public static LivenessHeadMovement getEnum(int value) {
        LivenessHeadMovement[] values = LivenessHeadMovement.values();
        for (int i = 0; i < values.length; i++)
            if (values[i]._value == value)
                return values[i];

        return null;
    }
}

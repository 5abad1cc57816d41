/*
 * Imaging error kinds, each tied to an integer code starting at 10000, converted both ways through
 * getValue and getEnum.
 */
package com.zaldedor.sdk.imaging;

import java.util.Objects;

/**
 * Imaging error types
 */
public enum ImagingExceptionType
{
	/**
	 * Undefined error
	 */
    Undefined(10000),
	/**
	 * Invalid image
	 */
    InvalidImage(10001),
	/**
	 * Invalid image format
	 */
    InvalidImageFormat(10002);

    private ImagingExceptionType(int value) {
        _value = value;
    }

    /**
     * A null type throws NullPointerException instead of returning a code.
     */
    public static int getValue(ImagingExceptionType type){
        Objects.requireNonNull(type);
        return type._value;
    }

    /**
     * A code with no matching constant, such as 10003, returns null.
     */
    public static ImagingExceptionType getEnum(int value) {
        ImagingExceptionType[] types = ImagingExceptionType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i]._value == value)
                return types[i];
        }

        return null;
    }

    private int _value;
}

/*
 * Pixel layouts an image can have, each tied to a fixed integer code that getValue and getEnum
 * convert to and from for native calls.
 */
package com.zaldedor.sdk.imaging;

import java.util.Objects;

/**
 * Image pixel formats
 */
public enum ImageFormat
{
	None(0),
	Gray_8bpp(1),
	RGB_24bpp(2),
	BGR_24bpp(3),
	ARGB_32bpp(4),
	YUV_NV21(5),
	ABGR_32bpp(6),
	BGRA_32bpp(7),
	RGBA_32bpp(8);

    private ImageFormat(int value) {
        _value = value;
    }

    public static int getValue(ImageFormat format){
        Objects.requireNonNull(format);
        return format._value;
    }

    /**
     * Linear search over all constants; an unknown code such as 9 yields null, not an exception.
     */
    public static ImageFormat getEnum(int value) {
        ImageFormat[] types = ImageFormat.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i]._value == value)
                return types[i];
        }

        return null;
    }

    private int _value;
}

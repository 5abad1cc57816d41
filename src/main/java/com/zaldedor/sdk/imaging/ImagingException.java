package com.zaldedor.sdk.imaging;

/**
 * Exception carrying an ImagingExceptionType.
 */
public class ImagingException extends Exception {

    private ImagingExceptionType exceptionType;

    public ImagingException(ImagingExceptionType exceptionType) {
        this.exceptionType = exceptionType;
    }

    public ImagingExceptionType getExceptionType() {
        return exceptionType;
    }
}

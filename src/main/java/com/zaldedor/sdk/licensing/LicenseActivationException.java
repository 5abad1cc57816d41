package com.zaldedor.sdk.licensing;

/**
 * Carries only a typed error code and sets no message.
 */
public class LicenseActivationException extends Exception {

    public LicenseActivationException(int exceptionType)
    {
        // An unknown code leaves the type null, not Undefined, so getExceptionType can return
        // null.
        _exceptionType = LicenseExceptionType.getEnum(exceptionType);
    }

    /**
     * Gets the {@link LicenseActivationException} type
     * @return Returns the {@link LicenseActivationException} type
     */
    public LicenseExceptionType getExceptionType()
    {
        return _exceptionType;
    }

    private LicenseExceptionType _exceptionType;
}

package com.zaldedor.sdk.licensing;

import java.util.Objects;

/**
 * Types of {@link LicenseActivationException}
 */
public enum LicenseExceptionType
{
    /**
     * Undefined error
     */
    Undefined(0),
    /**
     * Invalid license file
     */
    InvalidLicenseFile(1),
    /**
     * Invalid license date
     */
    InvalidDate(2),
    /**
     * Invalid license key
     */
    InvalidKey(3),
    /**
     * Feature not found
     */
    FeatureNotFound(4),
    /**
     * Invalid host Id
     */
    InvalidHostId(5),
    /**
     * Early license date
     */
    TooEarlyDate(6),
    /**
     * Expired license date
     */
    TooLateDate(7),
    /**
     * Bad license version
     */
    BadVersion(8),
    /**
     * Unexpected network error
     */
    UnexpectedNetworkError(9),
    /**
     * These constants have no description. Only their codes matter to getEnum.
     */
    NoNetworkHost(10),
    NetworkDeny(11),
    /**
     * Not enough licenses
     */
    NotEnoughLicenses(12),
    /**
     * Invalid system clock
     */
    BadSystemClock(13),
    VirtualDeny(14),
    NoNetworkFeature(15),
    /**
     * No constant uses code 16, so getEnum(16) returns null.
     */
    HeartbeatLostLicense(17),
    SingleLock(18),
    /**
     * Server authentication error
     */
    ServerAuthenticationError(19),
    NetworkSendError(20),
    NetworkReceiveError(21),
    HALLicenseError(22),
    NotLocalFeature(23),
    HostIdNotAvailable(24),
    FeatureAlreadyCheckout(25),
    InvalidProductType(26),
    InternalError(27),
    FileAccessError(28),
    NoMemoryError(29),
    InterprocessingError(30),
    InternalServiceError(31),
    InvalidParameterError(32),
    ReentrantAPIError(33),
    LibraryAccessError(34);

    private LicenseExceptionType(int value) {
        _value = value;
    }

    /**
     * Returns the numeric code. A null type throws NullPointerException.
     */
    public static int getValue(LicenseExceptionType type){
        Objects.requireNonNull(type);
        return type._value;
    }

    /**
     * Linear search that returns null, not Undefined, for unmatched codes such as 16 or 35. Codes
     * must stay unique because the first match wins.
     */
    public static LicenseExceptionType getEnum(int value) {
        LicenseExceptionType[] types = LicenseExceptionType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i]._value == value)
                return types[i];
        }

        return null;
    }

    private int _value;

}

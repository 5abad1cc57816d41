package com.zaldedor.sdk.matcher;

import java.util.Objects;

/**
 * Holds the native configuration used by Matcher(MatcherConfigurationManager). Every setting is
 * written straight through to the native object.
 */
public class MatcherConfigurationManager {

    static {
        System.loadLibrary("FPhi.Matcher");
    }

    private long ptr;

    /**
     * Exposed so Matcher and this class can pass on the native handle. The handle stays owned by
     * this object and becomes invalid once the object is finalized.
     */
    public long getPtr() {
        return ptr;
    }
    /**
     * Creates a new instance of the class.
     */
    public MatcherConfigurationManager() {
        ptr = nCreate();
    }

    /**
     * Creates a new instance of the class based on another instance of the same type.
     * @param copy The object to be copied.
     */
    public MatcherConfigurationManager(MatcherConfigurationManager copy) {
        Objects.requireNonNull(copy);
        ptr = nCreate2(copy.ptr);
    }

    public MatcherConfigurationManager(MatchingSecurityLevel matchingSecurityLevel, TemplateReliability allowedReliability, MatcherLicenseManager licenseManager) throws MatcherException {
        // Allocates the native object first so the setters below have a handle to write to.
        ptr = nCreate();
        // Sets the type to Android before applying the caller's values. A null argument makes its
        // setter throw NullPointerException after nCreate has already run.
        setMatcherType(MatcherType.Android);
        setMatchingSecurityLevel(matchingSecurityLevel);
        setTemplateReliability(allowedReliability);
        setMatcherLicenseManager(licenseManager);
    }

    @Override
    protected void finalize() throws Throwable {
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Gets the security level to use in operations by default.
     * @return The security level to use in operations by default.
     */
    public MatchingSecurityLevel getMatcherSecurityLevel() {
        return MatchingSecurityLevel.getEnum(nGetMatchingSecurityLevel(ptr));
    }

    /**
     * Set the security level to use in operations by default.
     */
    public void setMatchingSecurityLevel(MatchingSecurityLevel value) {
        Objects.requireNonNull(value);
        // Enums cross to native code as ints through getValue and come back through getEnum.
        nSetMatchingSecurityLevel(ptr, MatchingSecurityLevel.getValue(value));
    }

    /**
     * Gets the template reliability to use in operations by default.
     * @return The template reliability to use in operations by default.
     */
    public TemplateReliability getTemplateReliability() {
        return TemplateReliability.getEnum(nGetTemplateReliability(ptr));
    }

    /**
     * Sets the template reliability to use in operations by default.
     */
    public void setTemplateReliability(TemplateReliability value) {
        Objects.requireNonNull(value);
        nSetTemplateReliability(ptr, TemplateReliability.getValue(value));
    }

    /**
     * Gets the matcher type in use.
     * @return The matcher type in use.
     */
    public MatcherType getMatcherType() {
        return MatcherType.getEnum(nGetMatcherType(ptr));
    }

    /**
     * Sets the matcher type to use.
     */
    public void setMatcherType(MatcherType value) {
        Objects.requireNonNull(value);
        nSetMatcherType(ptr, MatcherType.getValue(value));
    }

    /**
     * Indicates the elapsed time allowed (milliseconds) in match operations (x<0 Not limit, x=0 default value, x>0 value limit).
     * @return The elapsed time allowed.
     */
    public int getElapsedTimeAllowed() {
        return nGetElapsedTimeAllowed(ptr);
    }

    /**
     * Indicates the elapsed time allowed (milliseconds) in match operations (x<0 Not limit, x=0 default value, x>0 value limit).
     */
    public void setElapsedTimeAllowed(int value) {
        // There is no range check here; every int, negatives included, is forwarded.
        nSetElapsedTimeAllowed(ptr, value);
    }

    /**
     * Sets the license manager object to configure the configuration manager
     * @param licenseManager A ``LicenseManager`` object for a license
     */
    public void setMatcherLicenseManager(MatcherLicenseManager licenseManager) {
        Objects.requireNonNull(licenseManager);
        // Only the license handle is passed. No Java reference to licenseManager is kept.
        nSetMatcherLicenseManager(ptr, licenseManager.getPtr());
    }


    /*
     * Native java methods
     * */

    public native long nCreate();

    public native long nCreate2(long ptr);

    public native void nDestroy(long ptr);

    public native int nGetMatchingSecurityLevel(long ptr);

    public native void nSetMatchingSecurityLevel(long ptr, int matchingSecurityLevel);

    public native int nGetTemplateReliability(long ptr);

    public native void nSetTemplateReliability(long ptr, int allowedReliability);

    public native int nGetMatcherType(long ptr);

    public native void nSetMatcherType(long ptr, int t);

    public native int nGetElapsedTimeAllowed(long ptr);

    public native void nSetElapsedTimeAllowed(long ptr, int time);

    public native void nSetMatcherLicenseManager(long ptr, long licenseManager);
}

package com.zaldedor.sdk.matcher;

import android.content.Context;

import com.zaldedor.sdk.licensing.LicenseActivationException;

import java.util.Objects;

/**
 * This class is able to generate and process Licenses request files so it can be used in the activation procedure.
 */
public class MatcherLicenseManager {

    static {
        System.loadLibrary("FPhi.Matcher");
    }

    /**
     * Stays zero until a constructor assigns the native handle.
     */
    private long ptr = 0;

    /**
     * Creates a new instance of the class.
     */
    public MatcherLicenseManager() {
        super();
        ptr = nCreate();
    }

    /**
     * Creates a new instance of the LicenseManager class based on another instance.
     */
    public MatcherLicenseManager(MatcherLicenseManager copy) {
        super();
        Objects.requireNonNull(copy);
        ptr = nCreate2(copy.ptr);
    }

    /**
     * Creates a new instance of the LicenseManager class and sets its license data.
     */
    public MatcherLicenseManager(String licenseData, Context context) throws LicenseActivationException {
        super();
        Objects.requireNonNull(licenseData);
        Objects.requireNonNull(context);
        // Allocates the native object before setLicenseData, which needs the handle.
        ptr = nCreate();
        // The status code from setLicenseData is not kept here; call setLicenseData directly to
        // read it.
        setLicenseData(licenseData, context);
    }

    /**
     * The handle is passed to MatcherConfigurationManager.setMatcherLicenseManager but stays owned
     * by this object.
     */
    public long getPtr() {
        return ptr;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Object.finalize is a no-op, so its order relative to nDestroy makes no difference.
        nDestroy(ptr);
    }

    /**
     * Sets the license internally, from the received string.
     * @param data String that will be used by the object to set its internal status to correspond to the received license.
     * @param context Application context.
     */
    public int setLicenseData(String data, Context context) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(context);
        // Returns the native status code unchanged.
        return nSetLicenseData(ptr, data, context);
    }

    /**
     * When called, this method generates a license request data string based on the status of the internal object.
     * @param context Application context.
     * @return string with the content of the license request.
     */
    public String getLicenseRequest(Context context) {
        Objects.requireNonNull(context);
        return nGenerateLicenseRequest(ptr, context);
    }

    /**
     * When called, this method generates a license request data string using a new instance of the class.
     * @param context Application Context.
     */
    public static String generateLicenseRequest(Context context) {
        Objects.requireNonNull(context);
        // Uses a new instance with no license data set, so the request reflects a freshly created
        // object. The instance is released when it is collected.
        return new MatcherLicenseManager().getLicenseRequest(context);
    }

    /** Gets the expiration date of the current license.
     * @return A string indicating the expiration date of the current license.
     */
    public String getExpirationDate() {
        return nGetExpirationDate(ptr);
    }

    /** Gets the start date of the current license.
     * @return A string indicating the start date of the current license.
     */
    public String getStartDate() {
        return nGetStartDate(ptr);
    }

    /** Gets the name of the package for which the current license was issued. It is returned as a string formatted as "com.[company]…".
     * @return  String containing the name of the package for which the current license was issued.
     */
    public String getPackageName() {
        return nGetPackageName(ptr);
    }

    /** Gets the identifier of the licensee to whom this license is assigned.
     * @return String containing the identifier of the licensee of this license.
     */
    public String getLicensee() {
        return nGetLicensee(ptr);
    }

    /*
     * Native java methods
     * */
    public native long nCreate();

    public native long nCreate2(long ptr);

    public native void nDestroy(long ptr);

    public native int nSetLicenseData(long ptr, String data, Context context);

    public native String nGenerateLicenseRequest(long ptr, Context context);

    public native String nGetExpirationDate(long ptr);

    public native String nGetStartDate(long ptr);

    public native String nGetPackageName(long ptr);

    public native String nGetLicensee(long ptr);
}

/*
 * Holds the outcome of one license call: an activation result code and, on success, the license
 * data string taken from ResultData. The constructor and setters throw NullPointerException on
 * null, so the result code is never null, while the data stays null until set.
 */
package com.zaldedor.licenseactivatorclient;

public class LicenseWebServiceResult {

    private LicenseActivationResult _licenseActivationResult;
    private String _licenseResultData;

    public LicenseWebServiceResult(LicenseActivationResult licenseActivationResult) {
        if (licenseActivationResult == null) throw new NullPointerException();

        this._licenseActivationResult = licenseActivationResult;
    }

    public LicenseActivationResult getLicenseActivationResult() {
        return this._licenseActivationResult;
    }

    public void setLicenseActivationResult(LicenseActivationResult licenseActivationResult) {
        if (licenseActivationResult == null) throw new NullPointerException();

        this._licenseActivationResult = licenseActivationResult;
    }

    public String getLicenseResultData() {
        return this._licenseResultData;
    }

    public void setLicenseResultData(String licenseResultData) {
        if (licenseResultData == null) throw new NullPointerException();

        this._licenseResultData = licenseResultData;
    }
}

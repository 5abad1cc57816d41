/*
 * Carries the inputs of one license request: the operation to call, plus the activation key and
 * request data that LicenseWebService sends as the activationKey and hostid SOAP properties. The
 * setters and the one-argument constructor reject null with NullPointerException; the no-argument
 * constructor leaves every field null.
 */
package com.zaldedor.licenseactivatorclient;

public class LicenseData {

    private LicenseWebServiceOperation _licenseWebServiceOperation;
    private String _licenseActivationKey;
    /**
     * Sent as the hostid property of a GetLicense request.
     */
    private String _licenseRequestData;
	
    /**
     * With this constructor the operation stays null until setLicenseWeServiceOperation is called;
     * a request sent before that fails and doInBackground reports CommunicationError.
     */
    public LicenseData() { } 

    public LicenseData(LicenseWebServiceOperation licenseWebServiceOperation) { 
        if (licenseWebServiceOperation == null) throw new NullPointerException();

        this._licenseWebServiceOperation = licenseWebServiceOperation;
    }

    public LicenseWebServiceOperation getLicenseWebServiceOperation() {
        return this._licenseWebServiceOperation;
    }
    public void setLicenseWeServiceOperation(LicenseWebServiceOperation licenseWebServiceOperation) { 
        if (licenseWebServiceOperation == null) throw new NullPointerException();

        this._licenseWebServiceOperation = licenseWebServiceOperation;
    }
	
    public String getLicenseActivationKey() {
        return this._licenseActivationKey;
    }
    public void setLicenseActivationkey(String activationKey) { 
        if (activationKey == null) throw new NullPointerException();

        this._licenseActivationKey = activationKey;
    }

    public String getLicenseRequestData() {
        return this._licenseRequestData;
    }

    public void setLicenseRequestData(String licenseRequestData) { 
        if (licenseRequestData == null) throw new NullPointerException();

        this._licenseRequestData = licenseRequestData;
    }
}

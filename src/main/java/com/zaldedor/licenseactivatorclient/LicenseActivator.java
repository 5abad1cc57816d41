/*
 * Thin front end that configures and runs one LicenseWebServiceAsync, handing it the callback
 * given at construction.
 */
package com.zaldedor.licenseactivatorclient;

public class LicenseActivator {

    LicenseWebServiceAsync _licenseWebServiceAsync;

    public LicenseActivator(LicenseWebServiceAsync.OnResultLicense onResult) {
        _licenseWebServiceAsync =  new LicenseWebServiceAsync(onResult);
    }

    /**
     * The URL and namespace setters only take effect if called before Request.
     */
    public void setURL(String URL) {
        _licenseWebServiceAsync.setURL(URL);
    }

    public void setNamespace(String Namespace) {
        _licenseWebServiceAsync.setNamespace(Namespace);
    }

    /**
     * Starts the AsyncTask; since an AsyncTask can be executed only once, each instance serves a
     * single request.
     */
    public void Request(LicenseData Data) throws Exception {
        if (Data == null) throw new NullPointerException();

        _licenseWebServiceAsync.execute(Data);
    }
	
}

/*
 * Runs one LicenseWebService call off the main thread and maps the returned Bundle into a
 * LicenseWebServiceResult, delivered on the main thread to the callback given at construction.
 * doInBackground returns CommunicationError for missing input, a null or empty reply, the
 * Undefined operation or any thrown exception; for GetLicense it parses ResultCode and, on
 * Success, copies ResultData. setURL and setNamespace change the wrapped service before execute. A
 * separate update callback receives only values published as progress.
 */
package com.zaldedor.licenseactivatorclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class LicenseWebServiceAsync extends AsyncTask<LicenseData, LicenseWebServiceResult, LicenseWebServiceResult> {
    
    public interface OnResultLicense {
        void sendResult(LicenseWebServiceResult result) throws IOException;
    }

    /**
     * Used once: onProgressUpdate clears it after the first delivery.
     */
    private OnResultLicense _onResultUpdate;
    private OnResultLicense _onResultEnd = null;

    private LicenseWebService _licenseWebService;

    public LicenseWebServiceAsync(OnResultLicense onResultEnd) {
        try {
            this._onResultEnd = onResultEnd;
            _licenseWebService = new LicenseWebService();
        }
        catch (Exception ex) {
            // A constructor failure is only logged, leaving _licenseWebService null.
            Log.e("DEMO ERROR", ex.getMessage());
        }
    }

    public void setOnResult(OnResultLicense onResult) {
        this._onResultUpdate = onResult;
    }

    void  setURL(String URL) {
        // Empty strings are rejected with NullPointerException, just as null is.
        if ((URL == null) || (URL.isEmpty())) throw new NullPointerException ();

        this._licenseWebService.SOAP_ADDRESS = URL;
    }

    void  setNamespace(String WSDL_NAMESPACE) {
        if ((WSDL_NAMESPACE == null) || (WSDL_NAMESPACE.isEmpty())) throw new NullPointerException ();

        this._licenseWebService.WSDL_TARGET_NAMESPACE = WSDL_NAMESPACE;
    }

    @Override
    protected void onProgressUpdate(LicenseWebServiceResult... progress) {
        // Progress that is null or has a null first element is ignored.
        if ((progress == null) || (progress[0] == null)) return;

        try {
            this._onResultUpdate.sendResult(progress[0]);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this._onResultUpdate = null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(LicenseWebServiceResult result) {

        try {
            // Runs on the main thread with the value doInBackground returned; an IOException from
            // the callback is only printed.
            this._onResultEnd.sendResult(result);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public LicenseWebServiceResult doInBackground(LicenseData... params) 
    {
        // Only params[0] is used.
        if ((params == null) || (params[0] == null)) return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);

        try {
            Bundle bundle = _licenseWebService.Call(params[0]);

            if ((bundle == null) || (bundle.isEmpty())) return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);

            LicenseWebServiceOperation operation = params[0].getLicenseWebServiceOperation();
            LicenseActivationResult licenseActivationResult;
	 
            switch (operation)
            {
                case Undefined:
                    {
                        return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);
                    }
                case GetLicense:
                    {
                        // E.g. ResultCode "-9" gives LicenseActivationCountExceeded. A missing key
                        // or non-numeric text throws, and an unmatched code makes getEnum return
                        // null so the result constructor throws; each of these is caught below as
                        // CommunicationError.
                        licenseActivationResult = LicenseActivationResult.getEnum(Integer.parseInt(bundle.get("ResultCode").toString()));
                        LicenseWebServiceResult retResult = new LicenseWebServiceResult(licenseActivationResult);

                        if (licenseActivationResult == LicenseActivationResult.Success) { 
                            String licenseData = bundle.get("ResultData").toString(); 

                            // The constructor already set this code; only ResultData is newly
                            // added here.
                            retResult.setLicenseActivationResult(licenseActivationResult);
                            retResult.setLicenseResultData(licenseData);
                        }
						
                        return retResult;
                    }
            }

        } catch (Exception ex) { 
            return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError); 
        }

        // Covers any operation value the switch does not handle.
        return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError); 
    }
	
}

package com.solrator.identityGuard.facerecognition.zaldedorLicense;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldedor.licenseactivatorclient.LicenseActivator;
import com.zaldedor.licenseactivatorclient.LicenseData;
import com.zaldedor.licenseactivatorclient.LicenseWebServiceAsync;
import com.zaldedor.licenseactivatorclient.LicenseWebServiceOperation;
import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.matcher.MatcherLicenseManager;

/**
 * Generates HID for ZaldeDor
 * Generates license for ZaldeDor
 */

public class LicenseManager {

    // Key under which the license is loaded and stored in the preferences
    private String LICENSE_NAME = "license_matcher";

    /**
     * Gets the HID from ZaldeDor SDK
     * @param context Application context
     * @return HID String
     * @throws LicenseActivationException
     */

    public String generateHid(Context context) throws LicenseActivationException {

        // The returned request string is the HID later passed as hid to generateLicense.
        return MatcherLicenseManager.generateLicenseRequest(context);
    }

    /**
     * @param context the application context
     * @param license Set the license to be sent to FPHI SDK
     * @throws Exception
     */
    public void setLicense(Context context,String license) throws Exception {
        // The license is stored under LICENSE_NAME in the default shared preferences, where
        // getLicense reads it back.
        saveLicenseInPreferences(context,license);
    }

    /**
     * @param context the application context
     * @return the license to be sent to FPHI SDK
     * @throws Exception
     */
    public String getLicense(Context context) throws Exception {
        // Callers receive null if setLicense has never stored a value.
        return loadLicenseInPreferences(context);
    }

    /**
    * Generates the license using zaldedor SDK
    *
    * @param activationKey
    *            Activation Key for the facephhi SDK
    * @param hid
    *            hardware id generated from HID method
    * @param callback
    *            receives the result of the license request
    * @throws Exception
    */
    public void generateLicense(String activationKey, String hid, LicenseWebServiceAsync.OnResultLicense callback) throws Exception {

        LicenseData licenseData = new LicenseData();
        // Asks the activation service for a license, sending the activation key and the HID as
        // request data. The outcome arrives through callback, not as a return value.
        licenseData.setLicenseWeServiceOperation(LicenseWebServiceOperation.GetLicense);
        licenseData.setLicenseActivationkey(activationKey);
        licenseData.setLicenseRequestData(hid);
        LicenseActivator licenseActivator = new LicenseActivator(callback);
        try {
            licenseActivator.Request(licenseData);
        } catch (Exception e) {
            // A failure to send the request is printed with its stack trace and rethrown to the
            // caller.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loads license from the shared preferences
     *
     * @return the license string from shared preference
     *
     * @throws Exception
     */
    private String loadLicenseInPreferences(Context context) throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no license has been saved yet.
        return pref.getString(LICENSE_NAME, null);
    }

    /**
     * Saves license in the shared preferences
     *
     * @param license
     *            The license string to be saved in the preferences
     *
     * @throws Exception
     */
    private void saveLicenseInPreferences(Context context,String license) throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LICENSE_NAME, license);
        // commit blocks until the write finishes, unlike the apply used for the face preference.
        editor.commit();
    }
}

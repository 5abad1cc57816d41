/*
 * Holds the three values of an activate launch link on top of what LaunchUrlParams carries; each
 * field stays null until its setter runs, and the setters accept any value without checks.
 */
package com.solrator.identityGuard.mobile.sdk;

/**
 * An "activate" launch link: registration password, registration URL and serial number for an
 * online activation.
 */
public class ActivationLaunchUrlParams extends LaunchUrlParams {

    private String registrationPassword;
    private String registrationUrl;
    /**
     * Kept as plain text; it is not checked here against the serial number rules.
     */
    private String serialNumber;

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}

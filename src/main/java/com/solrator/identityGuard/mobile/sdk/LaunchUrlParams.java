/*
 * Base holder for launch-link fields. OfflineTransactionUrlParams and
 * SecureOfflineActivationUrlParams extend it with their encrypted message, MAC and version.
 */
package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of a launch link (scheme://host?action=...), see PlatformDelegate.parseLaunchUrl.
 */
public class LaunchUrlParams {

    /**
     * Both fields stay null until their setters are called.
     */
    private String action;
    private String scheme;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}

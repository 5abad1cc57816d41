/*
 * A plain holder that SdkHelpers.postRequest fills with a URL and a parameter table before handing
 * it to a CommCallback. All fields start null, and nothing here checks them.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.util.Hashtable;

/**
 * An HTTP request: URL, form parameters, cookies and the largest response accepted.
 */
public class CommRequest {

    private String url;
    /**
     * The table is stored by reference, so later changes the caller makes to it show up in the
     * request.
     */
    private Hashtable<String, String> parameters;
    private Hashtable<String, String> cookies;
    // Negative means no limit.
    private int maximumResponseSize = -1;

    public CommRequest() {
    }

    public String getURL() {
        return url;
    }

    public void setRequestURL(String url) {
        this.url = url;
    }

    public Hashtable<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Hashtable<String, String> parameters) {
        this.parameters = parameters;
    }

    public Hashtable<String, String> getCookies() {
        return cookies;
    }

    public int getMaximumResponseSize() {
        return maximumResponseSize;
    }

    public void setMaxResponseSize(int maximumResponseSize) {
        this.maximumResponseSize = maximumResponseSize;
    }
}

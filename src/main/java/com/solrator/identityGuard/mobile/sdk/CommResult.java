/*
 * Carries what a CommCallback returns. SdkHelpers.getJSONData decodes the data as UTF-8 JSON and
 * throws BadServerResponseException for a null result or null data.
 */
package com.solrator.identityGuard.mobile.sdk;

/**
 * The HTTP response code and body of a request.
 */
public class CommResult {

    private int responseCode;
    private byte[] data;

    public CommResult() {
    }

    /**
     * Stays 0 until it is set.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for the Samsung Pass SDK's Spass (not served by Maven Central). It answers as a device
 * without Samsung Pass: initialize fails as unsupported and no feature is enabled.
 */
public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Samsung Pass is not supported on this device");
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}

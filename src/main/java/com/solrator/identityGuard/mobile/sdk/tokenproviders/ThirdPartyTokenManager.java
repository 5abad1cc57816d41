package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

/**
 * A third-party token manager (for example a trusted execution environment) that keeps an
 * identity's tokens instead of the seed. ThirdPartyTokenManagerFactory creates it by class name.
 */
public interface ThirdPartyTokenManager {

    void setContext(Context context);

    void setPreLicensingListener(ThirdPartyTokenPreLicensingListener listener);

    boolean isInstanceCachingAllowed();

    boolean isAvailable();

    boolean hasLicenseProvider();

    TokenLicenseProvider getLicenseProvider();

    boolean hasStorageProvider();

    TokenStorageProvider getStorageProvider();

    boolean hasExchangeProvider();

    TokenExchangeProvider getExchangeProvider();

    boolean hasOTPProvider();

    OTPProvider getOTPProvider();
}

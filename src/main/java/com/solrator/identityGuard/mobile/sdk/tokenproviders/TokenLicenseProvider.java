package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.CommCallback;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Licence of a third-party token manager. A failure code of Integer.MIN_VALUE means no failure.
 */
public interface TokenLicenseProvider {

    boolean isLicensedForUse();

    /**
     * @return the registration password to use, changed when the licence came with it
     */
    String fetchLicenseAsRequired(CommCallback callback, String url, String apiVersion, String registrationPassword,
                                  String serialNumber) throws IdentityGuardMobileException;

    void activate(MobileSecurityPolicy policy) throws IdentityGuardMobileException;

    int getLicenseFailureCode();

    int getLicenseFailure();
}

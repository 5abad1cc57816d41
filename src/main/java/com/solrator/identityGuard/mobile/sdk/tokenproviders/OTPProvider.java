package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Codes computed by a third-party token manager from the tokens it keeps.
 */
public interface OTPProvider {

    String getOtp(Identity identity) throws IdentityGuardMobileException;

    String generateOcraResponse(Identity identity, byte[] question, byte[] password) throws IdentityGuardMobileException;

    String generateOcraResponse(Identity identity, String challenge, byte[] password) throws IdentityGuardMobileException;

    /**
     * @return Base64 of an HMAC over the data with the identity's key
     */
    String getHmac(Identity identity, String data) throws IdentityGuardMobileException;
}

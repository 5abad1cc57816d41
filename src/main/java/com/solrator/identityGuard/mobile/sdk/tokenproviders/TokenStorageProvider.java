package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Set;

/**
 * Storage of a third-party token manager.
 */
public interface TokenStorageProvider {

    int getAvailableSpace() throws IdentityGuardMobileException;

    void storeTokens(Identity identity) throws IdentityGuardMobileException;

    void deleteToken(String tokenId) throws IdentityGuardMobileException;

    /**
     * Deletes the stored tokens whose ids are not in the set.
     */
    void deleteOrhpanedTokens(Set<String> liveTokenIds) throws IdentityGuardMobileException;
}

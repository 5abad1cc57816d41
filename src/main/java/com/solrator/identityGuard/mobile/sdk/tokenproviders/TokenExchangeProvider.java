package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Secure transfer of tokens from the server into a third-party token manager.
 */
public interface TokenExchangeProvider {

    /**
     * A token kept by the token manager, and the server's instructions for it.
     */
    class SecuredTokenInfo {
        public String tokenId;
        public JSONObject instructions;
    }

    void fillParamsForTokenActivation(Hashtable params, String url, String registrationPassword, String serialNumber)
    throws IdentityGuardMobileException;

    boolean canActivateLocally(JSONObject response);

    /**
     * @return the SecuredTokenInfo of each activated token, by SoftTokenType
     */
    Map activateLocally(JSONObject response, String serialNumber) throws IdentityGuardMobileException;
}

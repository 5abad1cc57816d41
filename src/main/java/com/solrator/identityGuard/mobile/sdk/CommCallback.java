/*
 * The SDK's HTTP transport. SdkHelpers.postRequest builds a CommRequest and calls post on it,
 * using the platform's callback when it is given none.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Sends the SDK's HTTP requests.
 */
public interface CommCallback {

    CommResult get(CommRequest request) throws IdentityGuardMobileException;

    CommResult post(CommRequest request) throws IdentityGuardMobileException;
}

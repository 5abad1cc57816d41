package com.solrator.identityGuard.mobile.sdk;

/**
 * The "trustedExecution" value of a mobile security policy: whether the tokens may or must be kept
 * in a trusted execution environment.
 */
public enum TeePolicy {
    NOT_ALLOWED,
    ALLOWED,
    REQUIRED,
    SECURE_TRANSFER_REQUIRED;

    public boolean isAtLeastAllowed() {
        return this != NOT_ALLOWED;
    }

    public boolean isAtLeastRequired() {
        return this == REQUIRED || this == SECURE_TRANSFER_REQUIRED;
    }

    public boolean isOnlyStorageRequired() {
        return this == REQUIRED;
    }

    public boolean isSecureTransferRequired() {
        return this == SECURE_TRANSFER_REQUIRED;
    }
}

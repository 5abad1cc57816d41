package com.solrator.identityGuard.mobile.sdk;

/**
 * The user's answer to a transaction, sent to the server as the status.
 */
public enum TransactionResponse {
    CONFIRM,
    CONCERN,
    CANCEL
}

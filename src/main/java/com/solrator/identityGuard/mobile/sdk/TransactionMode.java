package com.solrator.identityGuard.mobile.sdk;

/**
 * How a transaction is answered: CLASSIC and OFFLINE show a confirmation code, ONLINE sends the
 * answer to the server.
 */
public enum TransactionMode {
    CLASSIC,
    ONLINE,
    OFFLINE;

    /**
     * @param mode a mode name as the server sends it
     * @return true if the name is this mode, ignoring case
     */
    public boolean test(String mode) {
        return mode != null && name().equalsIgnoreCase(mode.trim());
    }
}

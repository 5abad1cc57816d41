package com.solrator.identityGuard.mobile;

/**
 * Provides constant strings that map to the ID's of the help categories and topics
 * that are to be opened in response to a context specific help request.
 *
 */
public class HelpContext {
    /**
     * Each value must match a help category or topic ID; a mismatch opens the wrong help page.
     */
    public static final String ADDID = "1";
    public static final String UNLOCK = "2";
    public static final String TRANS = "3";

    public static final String EDITID = "4";

    public static final String ONLINEACT = "5";

    public static final String OFFLINEACT = "6";
}

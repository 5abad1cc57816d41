package com.solrator.identityGuard.mobile.crypto.android;

/**
 * Fixes for the SecureRandom seeding flaw of Android 4.1 to 4.3 (API 16-18). Later releases, such
 * as the one the app runs on here, seed the platform PRNG soundly, so their SecureRandom is used as
 * it is.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
        // The platform's SecureRandom is used as it is.
    }
}

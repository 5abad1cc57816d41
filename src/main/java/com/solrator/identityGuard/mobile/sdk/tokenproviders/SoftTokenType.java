package com.solrator.identityGuard.mobile.sdk.tokenproviders;

/**
 * The kinds of soft token an identity holds.
 */
public enum SoftTokenType {
    OATH_TOTP,
    OATH_OCRA
}

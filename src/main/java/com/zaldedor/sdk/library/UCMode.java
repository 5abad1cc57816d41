package com.zaldedor.sdk.library;

/**
 * This enum is used to set the operation of the user control.
 * UCMode is used by UCConfiguration.
 *
 * @see UCResult
 * @see UCConfiguration
 */
public enum UCMode {
    /**
     * Authentication flow.
     */
    Authenticate,
    /**
     * Registration wizard flow.
     */
    WizardRegister,
    /**
     * Liveness wizard flow.
     */
    WizardLiveness,
    /**
     * Authentication flow with QR reading.
     */
    AuthenticateQR,
    /**
     * Liveness wizard flow with QR reading.
     */
    WizardLivenessQR,
    /**
     * Liveness wizard flow with photo.
     */
    WizardLivenessPhoto
}

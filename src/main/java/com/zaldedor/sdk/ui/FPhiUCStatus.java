package com.zaldedor.sdk.ui;

/**
 * States of the capture preview.
 */
public enum FPhiUCStatus {
    UCWizardInitialTip,
    UCQR,
    UCWaitingFacePrev,
    UCCancelByUser,
    UCTimeout
}

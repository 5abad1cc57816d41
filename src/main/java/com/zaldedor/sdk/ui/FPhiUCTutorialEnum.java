package com.zaldedor.sdk.ui;

/**
 * Tutorials FPhiUCTutorial shows; passed by ordinal in the "TutorialId" extra.
 */
public enum FPhiUCTutorialEnum {
    FPhiUCTutorialLivenessOptionalMode,
    FPhiUCTutorialLivenessMandatoryMode
}

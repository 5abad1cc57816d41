/*
 * Checks that the face SDK refuses the licence text the app stores, at two points. The first is
 * enrolment through MatcherManager.CreateUser. The second is starting the FPhiUserControlAndroid
 * capture activity with a WizardLiveness configuration, which must finish with a cancelled result
 * carrying the licence error.
 */
package com.zaldedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import com.solrator.identityGuard.facerecognition.facephimatcher.MatcherManager;
import com.solrator.identityGuard.facerecognition.zaldedorLicense.LicenseManager;
import com.solrator.identityGuard.mobile.R;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.ui.FPhiUserControlAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The native stand-ins keep both face licences in force. */
@RunWith(RobolectricTestRunner.class)
public class FaceLicenceRefusalTest {

    /** The licence ApplicationController stores (placeholder signature). */
    private static final String LICENSE = "<license> <data> <packageName>com.solrator.identityGuard.mobile</packageName>"
            + " <dateEnd>2027-10-31</dateEnd> <licensee>Example Licensee</licensee> <extraData>YOUR_LICENSE_EXTRA_DATA</extraData>"
            + " </data> <signature>YOUR_LICENSE_SIGNATURE</signature> </license>";

    @Test
    public void enrolmentRefusesTheStoredLicence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager licenseManager = new LicenseManager();
        // The licence is stored and then read back through getLicense, so what CreateUser refuses
        // is the value the store returns, not the constant itself.
        licenseManager.setLicense(context, LICENSE);
        try {
            // Only a LicenseActivationException counts as a pass: a normal return reaches fail,
            // and any other exception propagates and fails the test.
            MatcherManager.CreateUser(new byte[] {1, 2, 3}, licenseManager.getLicense(context), context);
            fail("licence accepted");
        } catch (LicenseActivationException e) {
            // Only checks that some exception type is set, not which one.
            assertNotNull(e.getExceptionType());
        }
    }

    @Test
    public void captureScreenReturnsTheExtractorLicenceError() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FPhiUserControlAndroid.class);
        intent.putExtra("configuration", new UCConfiguration(UCMode.WizardLiveness));
        // Only create() is run, so the refusal must happen during onCreate, with the activity
        // finishing itself there.
        ActivityController<FPhiUserControlAndroid> controller = Robolectric.buildActivity(FPhiUserControlAndroid.class, intent).create();
        FPhiUserControlAndroid activity = controller.get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        UCResult result = shadowOf(activity).getResultIntent().getParcelableExtra("result");
        // The error travels as the exception inside the UCResult extra, and its message must equal
        // the fphiuc_error_licenses string.
        assertEquals(context.getString(R.string.fphiuc_error_licenses), result.getException().getMessage());
        controller.destroy();
    }
}

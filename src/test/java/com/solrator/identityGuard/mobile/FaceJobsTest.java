/*
 * Drives face unlock under Robolectric against a local identity server. Each test starts from a
 * fresh install with the Work identity enrolled with a PIN, camera permission granted, the
 * identity's face licence flag saved, a facial structure stored and the face preference on. One
 * test feeds six capture results back to the face screen and expects it to turn face off, start a
 * "Face" countdown service and hand over to the PIN. The other turns face on from the settings,
 * passes the PIN check and waits for the licence refusal dialog.
 */
package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.facerecognition.FaceAuthenticationActivity;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.mobile.service.CountDownTimerService;
import com.zaldedor.sdk.ui.FPhiUserControlAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.identityserver.IdentityServer;

/** Face unlock and face enrolment with the face SDK whose licences are refused. */
@RunWith(RobolectricTestRunner.class)
public class FaceJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private IdentityServer server;

    @Before
    public void faceSetUp() throws Exception {
        freshInstall();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        server = IdentityServer.start(0);
        LockJobsTest.enrolledWithPin(server);
        // The licence flag is saved so that a reload of the identities still offers face unlock.
        Identities.getInstance().getByName("Work").getBaseIdentity().setFaceLicenseAvailable(true);
        Identities.getInstance().save();
        Util.setUserFacialStructure(new byte[] {1, 2, 3, 4}, app);
        prefs.edit().putBoolean("pref_key_face", true).commit();
    }

    @org.junit.After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sixRefusedCapturesLockTheFaceAndFallBackToThePin() throws Exception {
        Activity otp = LockJobsTest.otpScreen();
        // With face turned on, the OTP screen's next screen is the face screen instead of the PIN.
        Activity face = next(otp);
        assertEquals(FaceAuthenticationActivity.class, face.getClass());
        // Each round the face screen starts the capture activity with request code 19. That
        // activity is built and created, and the result it sets is delivered back. idle() lets the
        // face screen react before the next round.
        for (int i = 0; i < 6; i++) {
            ShadowActivity.IntentForResult capture = shadowOf(face).getNextStartedActivityForResult();
            assertEquals(19, capture.requestCode);
            assertEquals(FPhiUserControlAndroid.class.getName(), capture.intent.getComponent().getClassName());
            ActivityController<FPhiUserControlAndroid> c = Robolectric.buildActivity(FPhiUserControlAndroid.class, capture.intent).create();
            shadowOf(face).receiveResult(capture.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            c.destroy();
            idle();
        }
        // The default is true, so false here means face was turned off after the six refusals.
        assertFalse(prefs.getBoolean("pref_key_face", true));
        Intent countdown = shadowOf(app).getNextStartedService();
        assertEquals(CountDownTimerService.class.getName(), countdown.getComponent().getClassName());
        assertEquals("Face", countdown.getAction());
        // The PIN screen is started by action name, not by component, so the action is compared.
        assertEquals(PINVerify.class.getName(), shadowOf(face).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, result(face));
        assertTrue(face.isFinishing());
        assertTrue(IdleManager.getInstance(app).needsPINEntry());
    }

    @Test
    public void turningTheFaceOnInTheSettingsMeetsTheRefusedLicence() throws Exception {
        prefs.edit().putBoolean("pref_key_face", false).commit();
        // Face starts off with no stored structure, so the setting must go through enrolment and
        // the licence check.
        Util.setUserFacialStructure(null, app);
        IdleManager.getInstance(app).setRequiresPINEntry(false);
        IdleManager.getInstance(app).activity();
        Activity settings = LockJobsTest.settings();
        LockJobsTest.tap(settings, "pref_key_face");
        Activity verify = next(settings);
        enterPin(verify, "1357");
        done(verify);
        // The licence poll runs on a worker thread against the server.
        for (int i = 0; i < 200 && (dialog() == null || dialog() instanceof android.app.ProgressDialog); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(app.getString(R.string.face_disabled_no_license_alert), shadowOf(dialog()).getMessage());
        assertFalse(prefs.getBoolean("pref_key_face", true));
        // After the refusal no facial structure is stored and the preference stays off.
        assertEquals(null, Util.getUserFacialStructure(app));
    }
}

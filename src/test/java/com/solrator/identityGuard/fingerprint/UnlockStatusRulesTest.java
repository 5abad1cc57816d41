/*
 * Checks the order in which FingerprintUtil.getFingerprintStatus and
 * FaceRecognitionStatusUtil.getFaceRecognitionStatus choose their message, driving each rule
 * through the default shared preferences and Robolectric's fingerprint manager shadow. Each test
 * changes one input at a time and asserts the message, so each assertion shows which condition is
 * checked before the next. setUp clears the PreferencesManager singleton by reflection before
 * Identities.init, so both read this test's application.
 */
package com.solrator.identityGuard.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.facerecognition.FaceRecognitionStatusUtil;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.mobile.PreferencesManager;
import com.solrator.identityGuard.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;

/** The status rules that decide whether fingerprint or face unlock is offered. */
@RunWith(RobolectricTestRunner.class)
public class UnlockStatusRulesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // PreferencesManager keeps the context of its first caller; give it this test's application.
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; setting it to null drops the context
        // it kept.
        instance.set(null, null);
        Identities.init(app);
    }

    @Test
    public void fingerprintStatusFollowsHardwarePinFaceEnrolmentAndStoredStatus() {
        // Declares the device feature; whether hardware is detected and whether fingerprints are
        // enrolled are then set on the manager shadow.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));

        // No PIN preference has been written yet, so missing hardware is reported whatever the PIN
        // setting would say.
        manager.setIsHardwareDetected(false);
        assertEquals(app.getString(R.string.fingerprint_disabled_hardware), FingerprintUtil.getFingerprintStatus(app));

        manager.setIsHardwareDetected(true);
        // Hardware present but PIN lock off gives the PIN message, so the hardware rule is checked
        // before the PIN rule.
        prefs.edit().putBoolean(PreferencesManager.PIN_LOCK_PREF, false).commit();
        assertEquals(app.getString(R.string.fingerprint_enable_pinlock), FingerprintUtil.getFingerprintStatus(app));

        // With PIN on, an active face lock blocks fingerprint before enrolment is even looked at.
        prefs.edit().putBoolean(PreferencesManager.PIN_LOCK_PREF, true).putBoolean(PreferencesManager.FACE_RECOGNITION_LOCK_PREF, true).commit();
        assertEquals(app.getString(R.string.fingerprint_disabled_facial_recognition), FingerprintUtil.getFingerprintStatus(app));

        prefs.edit().putBoolean(PreferencesManager.FACE_RECOGNITION_LOCK_PREF, false).commit();
        // Enrolment is checked only once PIN is on and face lock is off.
        manager.setHasEnrolledFingerprints(false);
        assertEquals(app.getString(R.string.fingerprint_enroll_missing), FingerprintUtil.getFingerprintStatus(app));

        manager.setHasEnrolledFingerprints(true);
        assertEquals(app.getString(R.string.fingerprint_enabled), FingerprintUtil.getFingerprintStatus(app));

        // A stored status string wins over the enabled message and is returned exactly as stored.
        String locked = "locked for 30 s";
        prefs.edit().putString(PreferencesManager.FINGERPRINT_STATUS_PREF, locked).commit();
        assertEquals(locked, FingerprintUtil.getFingerprintStatus(app));
    }

    @Test
    public void faceStatusNeedsPinLockNoFingerprintAndARegisteredIdentity() {
        // No identity is added in this test, so the PIN message here shows that the PIN rule is
        // checked before the identity rule.
        prefs.edit().putBoolean(PreferencesManager.PIN_LOCK_PREF, false).commit();
        assertEquals(app.getString(R.string.face_enable_pinlock), FaceRecognitionStatusUtil.getFaceRecognitionStatus(app));

        prefs.edit().putBoolean(PreferencesManager.PIN_LOCK_PREF, true).putBoolean(PreferencesManager.FINGERPRINT_LOCK_PREF, true).commit();
        // The face status reuses the fingerprint_disabled_facial_recognition string when
        // fingerprint lock is on.
        assertEquals(app.getString(R.string.fingerprint_disabled_facial_recognition), FaceRecognitionStatusUtil.getFaceRecognitionStatus(app));

        prefs.edit().putBoolean(PreferencesManager.FINGERPRINT_LOCK_PREF, false).commit();
        // With PIN on and fingerprint off, the last rule left is the empty identity list.
        assertEquals(app.getString(R.string.face_disabled_no_identities), FaceRecognitionStatusUtil.getFaceRecognitionStatus(app));
    }
}

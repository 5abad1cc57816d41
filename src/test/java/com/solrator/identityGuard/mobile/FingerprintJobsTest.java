/*
 * Covers fingerprint unlock under Robolectric with a shadowed fingerprint manager. Setup makes a
 * fresh install, reports hardware and one enrolled finger, and enrols an identity with PIN 1357
 * against an identity server that is stopped straight after. It then turns fingerprint on through
 * the settings behind a PIN check. idleLock advances the clock and returns the OTP screen with the
 * fingerprint screen over it. The tests then succeed, fail without key-store authorisation,
 * cancel, or hit the sensor's lock-out, checking the PIN hand-over, the preference and the
 * countdown status text.
 */
package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.mobile.service.CountDownTimerService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AndroidKeyStore;
import stubs.identityserver.IdentityServer;

/** Fingerprint unlock: turned on in the settings, asked by the idle lock, and its fall-backs to the PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrator.identityGuard.identity.IdleManager")
public class FingerprintJobsTest {
    private Application app;
    /**
     * Shadow of the system fingerprint manager; the tests set hardware presence and enrolled
     * fingers on it and trigger authentication results through it.
     */
    private ShadowFingerprintManager sensor;
    private SharedPreferences prefs;

    @Before
    public void deviceWithAFingerprint() throws Exception {
        freshInstall();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The server is only needed to enrol, so it is stopped in finally before the settings
        // steps.
        IdentityServer server = IdentityServer.start(0);
        try {
            LockJobsTest.enrolledWithPin(server);
        } finally {
            server.stop();
        }
        // The user has unlocked, then turns the fingerprint on in the settings.
        IdleManager.getInstance(app).setRequiresPINEntry(false);
        IdleManager.getInstance(app).activity();
        // Tapping the fingerprint preference asks for the PIN first; the preference is only on
        // once the PIN screen is done.
        Activity settings = LockJobsTest.settings();
        LockJobsTest.tap(settings, "pref_key_fingerprint");
        Activity verify = next(settings);
        enterPin(verify, "1357");
        done(verify);
        assertTrue(prefs.getBoolean("pref_key_fingerprint", false));
        // The settings screen is paused before any test opens its own screens.
        pause(settings);
    }

    /** The idle lock after the auto-lock time; returns the fingerprint screen shown over the OTP screen. */
    private Activity[] idleLock() throws Exception {
        // Six minutes of clock time puts the next OTP screen behind the idle lock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        Activity otp = LockJobsTest.otpScreen();
        Activity fingerprint = next(otp);
        assertEquals(FingerprintVerify.class, fingerprint.getClass());
        // The dialog comes up after a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The dialog lives in a fragment tagged "myFragment"; fingerprintDialogButton finds the
        // same fragment.
        assertTrue(fingerprint.getFragmentManager().findFragmentByTag("myFragment").isVisible());
        return new Activity[] {otp, fingerprint};
    }

    @Test
    public void fingerprintUnlocksAfterTheIdleTime() throws Exception {
        Activity[] s = idleLock();
        // The key store must report the user as authenticated as well as the sensor matching; the
        // failure test leaves this step out.
        AndroidKeyStore.userAuthenticated();
        sensor.authenticationSucceeds();
        done(s[1]);
        assertEquals(0, result(s[1]));
        // The OTP screen stays open and no PIN is needed afterwards.
        assertFalse(s[0].isFinishing());
        assertFalse(IdleManager.getInstance(app).needsPINEntry());
    }

    @Test
    public void failuresFallBackToThePin() throws Exception {
        // A match the key store did not authorise does not unlock.
        Activity[] s = idleLock();
        // Only the sensor succeeds here: the fingerprint screen finishes, starts the PIN screen
        // and leaves the PIN required, while the preference stays on.
        sensor.authenticationSucceeds();
        idle();
        assertTrue(s[1].isFinishing());
        assertEquals(PINVerify.class.getName(), shadowOf(s[1]).getNextStartedActivity().getAction());
        assertTrue(IdleManager.getInstance(app).needsPINEntry());
        assertTrue(prefs.getBoolean("pref_key_fingerprint", false));

        // Cancel in the dialog: the PIN, the fingerprint stays on.
        s = idleLock();
        fingerprintDialogButton(s[1]).performClick();
        idle();
        assertEquals(PINVerify.class.getName(), shadowOf(s[1]).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean("pref_key_fingerprint", false));

        // The sensor's lock-out: fingerprint off, its countdown, the PIN.
        s = idleLock();
        // The callback waiting on the sensor is read by reflection so the lock-out error can be
        // delivered directly.
        FingerprintManager.AuthenticationCallback cb = ReflectionHelpers.getField(sensor, "pendingCallback");
        // A lock-out error turns the preference off, starts the PIN screen and starts a
        // CountDownTimerService with action "Fingerprint".
        cb.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        idle();
        assertFalse(prefs.getBoolean("pref_key_fingerprint", true));
        assertEquals(PINVerify.class.getName(), shadowOf(s[1]).getNextStartedActivity().getAction());
        Intent countdown = shadowOf(app).getNextStartedService();
        assertEquals("Fingerprint", countdown.getAction());
        // The recorded intent is only captured, so the service is built and started by hand for
        // its countdown to run.
        Robolectric.buildService(CountDownTimerService.class, countdown).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the seconds left, as the countdown ticks (a loaded host may be a tick further on)
        String shown = prefs.getString("pref_key_fingerprint_status", "");
        // Two seconds in, the status reads 28 seconds left, or 27 when one more tick has already
        // fired.
        assertTrue(shown, shown.equals(app.getString(R.string.fingerprint_locked_countdown, 28L))
                || shown.equals(app.getString(R.string.fingerprint_locked_countdown, 27L)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The default is null, so "" shows the countdown wrote an empty status when it ran out.
        assertEquals("", prefs.getString("pref_key_fingerprint_status", null));
    }

    private static android.view.View fingerprintDialogButton(Activity fingerprint) {
        // The cancel button is looked up in the dialog fragment's own view.
        android.app.DialogFragment f = (android.app.DialogFragment) fingerprint.getFragmentManager().findFragmentByTag("myFragment");
        return f.getView().findViewById(R.id.cancel_button);
    }
}

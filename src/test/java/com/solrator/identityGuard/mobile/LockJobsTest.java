/*
 * Tests the PIN jobs end to end: setting, changing and turning off the PIN from the settings, the
 * idle lock, the lockout after wrong PINs, and unlocking or reinitialising a locked app. The
 * screens are driven through the statically imported Screens helpers (open, next, enterPin, done,
 * result, pause, resume, dialog, idle). Each test starts from freshInstall(). Tests that need an
 * identity start an IdentityServer, store an enrolled identity with PIN 1357 through
 * enrolledWithPin, and stop the server in a finally block. The settings, tap, newPin,
 * enrolledWithPin and otpScreen helpers are package-visible statics that other tests can call.
 */
package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;

import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.identityserver.IdentityServer;

/** The PIN jobs: set, change and turn off the PIN from the settings, the idle lock, the lock-out. */
@RunWith(RobolectricTestRunner.class)
// The idle manager reads the clock that the tests move on.
@Config(instrumentedPackages = "com.solrator.identityGuard.identity.IdleManager")
public class LockJobsTest {

    @Before
    public void setUp() {
        freshInstall();
    }

    static Activity settings() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), PreferencesFragmentActivity.class));
    }

    /** Taps a preference of the settings screen as the user does. */
    static void tap(Activity settings, String key) {
        // The preference fragment is found by the tag "prefs", and each preference by its key.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("prefs");
        Preference p = f.findPreference(key);
        // A disabled preference cannot be tapped by a user, so the helper fails instead of
        // clicking it.
        assertTrue(key + " is disabled", p.isEnabled());
        p.performClick(f.getPreferenceScreen());
        idle();
    }

    /** PINChange then PINConfirm, each with the given value; returns PINChange. */
    static Activity newPin(Activity caller, String pin, String confirm) throws Exception {
        Activity change = next(caller);
        assertEquals(PINChange.class, change.getClass());
        enterPin(change, pin);
        Activity confirmScreen = next(change);
        assertEquals(PINConfirm.class, confirmScreen.getClass());
        enterPin(confirmScreen, confirm);
        done(confirmScreen);
        return change;
    }

    @Test
    public void pinIsSetChangedAndTurnedOffFromTheSettings() throws Exception {
        Activity settings = settings();
        assertFalse(PINManager.getInstance().hasPIN());

        tap(settings, "pref_key_pin_lock");
        Activity change = newPin(settings, "1357", "1357");
        done(change);
        // Setting a new PIN finishes PINChange with result 0.
        assertEquals(0, result(change));
        assertTrue(PINManager.getInstance().validate("1357"));

        // Changing the PIN first asks for the current one on a verify screen, before PINChange
        // opens.
        tap(settings, "pref_key_change_pin");
        Activity verify = next(settings);
        enterPin(verify, "1357");
        done(verify);
        done(newPin(settings, "2468", "2468"));
        assertTrue(PINManager.getInstance().validate("2468"));

        // Back from the PIN check does not turn the lock off.
        tap(settings, "pref_key_pin_lock");
        verify = next(settings);
        verify.onBackPressed();
        done(verify);
        assertTrue(PINManager.getInstance().hasPIN());

        // Turning the lock off succeeds only after the current PIN is verified; that verification
        // then removes the PIN.
        tap(settings, "pref_key_pin_lock");
        verify = next(settings);
        enterPin(verify, "2468");
        done(verify);
        assertFalse(PINManager.getInstance().hasPIN());
    }

    /** An identity the server issued and enrolled, stored as the app stores it; a PIN 1357. */
    static IdentityServer.IssuedIdentity enrolledWithPin(IdentityServer server) throws Exception {
        // Generates the identity on the device and registers it online with the server. It is
        // wrapped with the config loaded from the server's URL and stored under the name "Work",
        // which otpScreen opens. The server must be running for these calls.
        IdentityServer.IssuedIdentity issued = server.issueIdentity(6, false);
        Identity id = IdentityProvider.generate("dev", issued.serialNumber, issued.activationCode, new MobileSecurityPolicy());
        new TransactionProvider(RuntimeEnvironment.getApplication(), server.getBaseUrl())
                .register(PlatformDelegate.getCommCallback(), "dev", false, true, true, true, id);
        TokenIdentity ti = TokenIdentity.createOnline("Work", id,
                IGConfig.load(RuntimeEnvironment.getApplication(), new URL(server.getBaseUrl())));
        Identities.getInstance().add(ti);
        Identities.getInstance().save();
        PINManager.getInstance().set("1357");
        PINManager.getInstance().save();
        return issued;
    }

    static Activity otpScreen() throws Exception {
        // Opens the OTP screen for "Work", the name enrolledWithPin stores.
        return open(new Intent(RuntimeEnvironment.getApplication(), OTPResponse.class).putExtra("idname", "Work"));
    }

    @Test
    public void idleLockAsksThePinAtFirstResumeAndAfterTheAutoLockTime() throws Exception {
        IdentityServer server = IdentityServer.start(0);
        try {
            enrolledWithPin(server);
        } finally {
            server.stop();
        }
        Activity otp = otpScreen();
        // The first resume after the app starts asks for the PIN, because a PIN is set.
        Activity verify = next(otp);
        assertEquals(PINVerify.class, verify.getClass());
        enterPin(verify, "1357");
        done(verify);
        assertFalse(otp.isFinishing());

        pause(otp);
        // A four-minute pause does not ask for the PIN again, but the six-minute pause below does;
        // the clock moves only because IdleManager is instrumented.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        resume(otp);
        assertNull(shadowOf(otp).getNextStartedActivityForResult());
        pause(otp);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        resume(otp);
        verify = next(otp);
        assertEquals(PINVerify.class, verify.getClass());
        // Back from the PIN check closes the screen it guards.
        verify.onBackPressed();
        done(verify);
        // Backing out of the PIN check finishes the guarded screen with result 2.
        assertEquals(2, result(otp));
        assertTrue(otp.isFinishing());
    }

    @Test
    public void fiveWrongPinsLockTheAppUntilTheHelpdeskUnlockCodeAndANewPin() throws Exception {
        IdentityServer server = IdentityServer.start(0);
        try {
            IdentityServer.IssuedIdentity id = enrolledWithPin(server);
            Activity otp = otpScreen();
            Activity verify = next(otp);
            // Each of the first four wrong PINs shows the count of attempts, i out of 5.
            for (int i = 1; i <= 4; i++) {
                enterPin(verify, "9753");
                assertEquals(verify.getString(R.string.invalidpin, i, 5), shadowOf(dialog()).getMessage());
            }
            // The fifth wrong PIN locks the app and opens the lock screen.
            enterPin(verify, "9753");
            assertTrue(PINManager.getInstance().isLocked());
            Activity locked = next(verify);
            assertEquals(AppLocked.class, locked.getClass());

            shadowOf(locked).clickMenuItem(R.id.menu_unlock);
            Activity unlock = next(locked);
            EditText code = unlock.findViewById(R.id.pinunlockcode);
            code.setText("12345678");
            unlock.findViewById(R.id.unlock).performClick();
            assertEquals(unlock.getString(R.string.invalidunlock), shadowOf(dialog()).getMessage());
            // The reset challenge shown on screen is answered by the server for this serial, and
            // that answer unlocks the app.
            String challenge = ((TextView) unlock.findViewById(R.id.pinresetcode)).getText().toString();
            code.setText(server.unlockCode(id.serialNumber, challenge));
            unlock.findViewById(R.id.unlock).performClick();
            // Screens finish from the innermost out: the new-PIN pair, then unlock and locked,
            // then verify, which reports the unlock through "unlockFlag".
            done(newPin(unlock, "8642", "8642"));
            done(unlock);
            done(locked);
            assertTrue(verify.isFinishing());
            assertTrue(shadowOf(verify).getResultIntent().getBooleanExtra("unlockFlag", false));
            done(verify);
            assertFalse(otp.isFinishing());
            assertFalse(PINManager.getInstance().isLocked());
            assertTrue(PINManager.getInstance().validate("8642"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void lockScreenBackClosesTheAppAndReinitWipesAllAndStartsOver() throws Exception {
        IdentityServer server = IdentityServer.start(0);
        try {
            enrolledWithPin(server);
        } finally {
            server.stop();
        }
        for (int i = 0; i < 5; i++) {
            // Five lockout updates lock the app without going through any screen.
            PINManager.getInstance().updateLockout();
        }
        // Back from the lock screen leaves the app locked and closes it.
        Activity otp = otpScreen();
        Activity locked = next(otp);
        assertEquals(AppLocked.class, locked.getClass());
        locked.onBackPressed();
        done(locked);
        assertTrue(otp.isFinishing());
        assertTrue(PINManager.getInstance().isLocked());
        IdleManager.init(); // the app starts again

        otp = otpScreen();
        locked = next(otp);
        shadowOf(locked).clickMenuItem(R.id.menu_reinit);
        // Reinitialising asks for confirmation twice; both positive buttons must be pressed before
        // the wipe.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Identities.getInstance().size());
        assertFalse(PINManager.getInstance().hasPIN());
        Intent main = shadowOf(locked).getNextStartedActivity();
        // The restart intent's action is the main list's class name.
        assertEquals(EntrustIdentityGuardMobile.class.getName(), main.getAction());
        assertTrue(locked.isFinishing());
    }

    @Test
    public void pinRulesRefuseSimplePinsAndAMismatchedConfirmation() throws Exception {
        Activity settings = settings();
        tap(settings, "pref_key_pin_lock");
        Activity change = next(settings);
        // Each of these PINs is refused with the pinnotallowed message, and none of them opens the
        // confirmation screen.
        for (String simple : new String[] {"7779", "3456", "9876", "12a4"}) {
            enterPin(change, simple);
            assertEquals(simple, change.getString(R.string.pinnotallowed), shadowOf(dialog()).getMessage());
            assertNull(shadowOf(change).getNextStartedActivityForResult());
        }
        enterPin(change, "7797");
        Activity confirm = next(change);
        enterPin(confirm, "7790");
        // A confirmation that does not match returns to PINChange, which shows invalidconfirmpin
        // and stores no PIN.
        done(confirm);
        assertEquals(change.getString(R.string.invalidconfirmpin), shadowOf(dialog()).getMessage());
        assertFalse(PINManager.getInstance().hasPIN());
        change.onBackPressed();
        done(change);
        // Backing out of PINChange finishes it with result 1 and leaves no PIN set.
        assertEquals(1, result(change));
        assertFalse(PINManager.getInstance().hasPIN());
    }
}

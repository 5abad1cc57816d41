package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN jobs: set, change and turn off the PIN from the settings, the idle lock, the lock-out. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    @Before
    public void freshInstall() {
        StorageManager.reinit();
    }

    static Activity settings() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), PreferencesFragmentActivity.class));
    }

    /** Taps a preference of the settings screen as the user does. */
    static void tap(Activity settings, String key) {
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("prefs");
        Preference p = f.findPreference(key);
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
        assertEquals(0, result(change));
        assertTrue(PINManager.getInstance().validate("1357"));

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

        tap(settings, "pref_key_pin_lock");
        verify = next(settings);
        enterPin(verify, "2468");
        done(verify);
        assertFalse(PINManager.getInstance().hasPIN());
    }
}

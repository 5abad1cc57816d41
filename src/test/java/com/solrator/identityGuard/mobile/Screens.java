package com.solrator.identityGuard.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the device's activity manager for the tests: opens the screens the app starts, resolved
 * through the manifest as the intents name them, and hands a finished screen's result back to the
 * screen that asked for it.
 */
final class Screens {
    private static final Map<Activity, Object[]> callers = new IdentityHashMap<>();
    static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

    private Screens() {
    }

    /**
     * Each test is a fresh install in a fresh process: the stores and the preference reader are
     * process-wide singletons, and the device's key store provider is there.
     */
    static void freshInstall() {
        stubs.host.AndroidKeyStore.install();
        org.robolectric.util.ReflectionHelpers.setStaticField(PreferencesManager.class, "instance", null);
        com.solrator.identityGuard.identity.StorageManager.reinit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the intent resolves to (created, started, resumed, visible). */
    static Activity open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        intent = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
        Activity a = c.setup().visible().get();
        controllers.put(a, c);
        idle();
        return a;
    }

    /** Opens the screen that the caller started for a result last. */
    static Activity next(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(caller.getClass().getSimpleName() + " started nothing", started);
        Activity a = open(started.intent);
        callers.put(a, new Object[] {caller, started});
        return a;
    }

    /** The screen has finished: its result goes back to its caller. */
    static void done(Activity screen) {
        idle();
        assertTrue(screen.getClass().getSimpleName() + " did not finish", screen.isFinishing());
        Object[] c = callers.remove(screen);
        ShadowActivity s = shadowOf(screen);
        shadowOf((Activity) c[0]).receiveResult(((ShadowActivity.IntentForResult) c[1]).intent,
                s.getResultCode(), s.getResultIntent());
        idle();
    }

    static int result(Activity screen) {
        return shadowOf(screen).getResultCode();
    }

    /** Types a PIN and presses OK. */
    static void enterPin(Activity pinScreen, String pin) {
        ((EditText) pinScreen.findViewById(R.id.pinvalue)).setText(pin);
        pinScreen.findViewById(R.id.pinok).performClick();
        idle();
    }

    /** The dialog showing last, its message. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pause(Activity a) {
        controllers.get(a).pause();
        idle();
    }

    static void resume(Activity a) {
        controllers.get(a).resume();
        idle();
    }
}

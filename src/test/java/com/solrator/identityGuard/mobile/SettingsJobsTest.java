/*
 * Drives the settings screen under Robolectric and checks what each preference changes: an
 * auto-lock time makes a resumed screen start PINVerify once the clock has moved past it; the
 * default-identity and notification preferences change the stored identities and the server's
 * notify flag; the LED, vibrate and sound choices shape the notification a push produces; and the
 * log preferences write, send, clear, stop and restart the log file. Each test starts from
 * freshInstall with an enrolled identity, unlocked, and a running IdentityServer that stopServer
 * stops afterwards. Steps run the main looper through Screens.idle, and server round-trips are
 * polled with sleeps under a fixed count.
 */
package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.TokenIdentity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.identityserver.IdentityServer;

/** The settings screen: each preference the app reads, and the log file. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrator.identityGuard.identity.IdleManager")
public class SettingsJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private IdentityServer server;
    private IdentityServer.IssuedIdentity issued;

    /**
     * freshInstall has to run first because it resets the process-wide singletons that the
     * following steps fill. Turning off the PIN-entry requirement and recording activity on
     * IdleManager leaves the app unlocked, so the settings screen opens without a PIN prompt.
     */
    @Before
    public void unlockedWithAnIdentity() throws Exception {
        freshInstall();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = IdentityServer.start(0);
        issued = LockJobsTest.enrolledWithPin(server);
        IdleManager.getInstance(app).setRequiresPINEntry(false);
        IdleManager.getInstance(app).activity();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Finds the preference by key in the fragment tagged "prefs" and casts it, so a key that is
     * not a ListPreference throws ClassCastException.
     */
    private static ListPreference list(Activity settings, String key) {
        return (ListPreference) ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("prefs")).findPreference(key);
    }

    /** Waits for the progress dialog of a server task to go. */
    private static void awaitTask() throws Exception {
        // Makes at most 200 passes of 50 ms, about 10 s, running the looper each time so the task
        // can post its end. It returns as soon as no dialog is showing, or at once if none was
        // shown, and never fails by itself; the caller's next assertion catches a timeout.
        for (int i = 0; i < 200 && dialog() != null && dialog().isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void autoLockTimeChosenInTheSettingsLocksTheApp() throws Exception {
        Activity settings = LockJobsTest.settings();
        // The value is in minutes, as the summary check shows; pausing and then moving the clock
        // 90 s, past that minute, makes the resume start PINVerify for a result.
        list(settings, "pref_key_pin_auto_lock").setValue("1");
        idle();
        assertEquals(app.getString(R.string.min_string, 1), list(settings, "pref_key_pin_auto_lock").getSummary());
        pause(settings);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        resume(settings);
        Activity verify = next(settings);
        assertEquals(PINVerify.class, verify.getClass());
    }

    @Test
    public void defaultIdentityAndNotificationSettingsTakeEffect() throws Exception {
        // A second identity gives the default-identity list a real choice; "Work" is then flagged
        // as the default and saved, so the change to "Home" must clear that flag.
        TokenIdentity second = TokenIdentity.create("Home", "dev", "1234567897", "1234567890123460", null, null,
                new com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy());
        Identities.getInstance().add(second);
        Identities.getInstance().getByName("Work").setDefaultIdentity(true); // the first identity is the default, as AddIdentity makes it
        Identities.getInstance().save();
        GCMRegistrar.setRegistrationId(app, "registration-1");
        // Notifications start off and "Work" starts as the stored default, so every change below
        // moves away from a known state.
        prefs.edit().putBoolean("pref_key_notifications", false).putString("pref_key_default_identity", "Work").commit();
        Activity settings = LockJobsTest.settings();

        list(settings, "pref_key_default_identity").setValue("Home");
        idle();
        assertEquals("Home", Identities.getInstance().getDefaultIdentity(app).getName());
        assertFalse("the previous default is no longer flagged", Identities.getInstance().getByName("Work").isDefaultIdentity());

        // Tapping the notifications preference starts a server task behind a progress dialog, so
        // awaitTask has to finish before the server's flag is read.
        assertFalse(issued.notifyEnabled);
        LockJobsTest.tap(settings, "pref_key_notifications");
        awaitTask();
        assertTrue(issued.notifyEnabled);

        LockJobsTest.tap(settings, "pref_key_confirm_actions");
        assertFalse(PreferencesManager.getInstance(app).getConfirmActionsPreference());
    }

    /** A push for a new transaction; returns the notification it shows. */
    private Notification push() throws Exception {
        // Queues an online transaction for the enrolled serial number and delivers a GCM RECEIVE
        // intent directly to GCMIntentService, then polls up to 200 × 50 ms for a notification;
        // get(0) throws if none has appeared.
        IdentityServer.QueuedTransaction txn = server.queueTransaction(issued.serialNumber, true, "Pay", "Amount", "1.00");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Clearing first makes the wait below stop only for this push's notification, and lets a
        // second push in one test read its own notification rather than the earlier one.
        nm.cancelAll();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
                .putExtra("txnid", txn.txnId).putExtra("instanceid", server.instanceIdOf(issued.serialNumber));
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void ledVibrateAndSoundShapeTheTransactionNotification() throws Exception {
        GCMRegistrar.setRegistrationId(app, "registration-1");
        Notification n = push();
        // With the default preferences the notification carries the vibrate and lights defaults
        // and the system's default notification sound.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);

        Activity settings = LockJobsTest.settings();
        // One tap on each of LED and vibrate turns it off, so the next push has defaults of 0 and
        // the chosen tone as its sound.
        LockJobsTest.tap(settings, "pref_key_notification_led");
        LockJobsTest.tap(settings, "pref_key_notification_vibrate");
        // The ringtone picker hands the chosen tone to the preference.
        Preference sound = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("prefs"))
                .findPreference("pref_key_notification_sound");
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, tone.toString());
        n = push();
        assertEquals(0, n.defaults);
        assertEquals(tone, n.sound);
    }

    @Test
    public void logsAreWrittenSentClearedAndTurnedOff() throws Exception {
        // The log file is in the app's external cache directory under Util.LOG_FILENAME, and
        // logInfo appends to it while logging is on.
        File log = new File(app.getExternalCacheDir(), Util.LOG_FILENAME);
        LogDelegate.logInfo("SettingsJobsTest", "first entry");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("first entry"));

        Activity settings = LockJobsTest.settings();
        // Send logs starts a chooser that wraps an ACTION_SEND_MULTIPLE intent; the first attached
        // stream is read back by its path to show it holds the entry written above.
        LockJobsTest.tap(settings, "pref_key_send_logs");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath())).contains("first entry"));

        LockJobsTest.tap(settings, "pref_key_clear_logs");
        // Clearing asks for confirmation; only the positive button empties the earlier content of
        // the file.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("first entry"));

        // The first tap turns logging off and removes the file, so the next entry creates nothing;
        // the second tap turns it back on and the next entry writes the file again.
        LockJobsTest.tap(settings, "pref_key_enable_logs");
        assertFalse(log.exists());
        LogDelegate.logInfo("SettingsJobsTest", "not to the file");
        assertFalse(log.exists());
        LockJobsTest.tap(settings, "pref_key_enable_logs");
        LogDelegate.logInfo("SettingsJobsTest", "again");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("again"));
    }
}

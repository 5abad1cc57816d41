/*
 * Runs StartupService's commands and the crash handler under Robolectric. run starts the service
 * with a "cmd" extra and treats the command as finished when StartupService's poll counter rises
 * by exactly one. The first test enrols an identity against a local IdentityServer, checks that
 * startup posts no notification and turns on server notifications, then queues a transaction and
 * checks that a poll posts the new-transaction notification. The second test throws on a new
 * thread and looks for the handler's entry in the log file.
 */
package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.freshInstall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.identityserver.IdentityServer;

/** StartupService's startup and poll commands, and the crash handler the application installs. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    private Application app;

    @Before
    public void setUp() {
        freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs one command as the system runs the intent service, and waits for its poll to end. */
    private void run(String cmd) throws Exception {
        // The counter is read before the service starts so the wait can detect the poll this
        // command adds. The loop allows about 10 s (200 × 50 ms), and the assertion requires
        // exactly one more poll.
        long polls = StartupService.getPollCounter();
        Robolectric.buildService(StartupService.class, new Intent(app, StartupService.class).putExtra("cmd", cmd))
                .create().startCommand(0, 1);
        for (int i = 0; i < 200 && StartupService.getPollCounter() == polls; i++) {
            Thread.sleep(50);
        }
        assertEquals(polls + 1, StartupService.getPollCounter());
    }

    private String notificationText() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(0);
        // Reads notification id 0, returning null when nothing has been posted, which is how the
        // first test confirms that no transaction was notified.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startupAndPollFetchTheServersTransactionsAndNotify() throws Exception {
        IdentityServer server = IdentityServer.start(0);
        try {
            IdentityServer.IssuedIdentity id = LockJobsTest.enrolledWithPin(server);
            com.google.android.gcm.GCMRegistrar.setRegistrationId(app, "registration-1");
            run("startup");
            // No transaction pending: the identities are refreshed at the server (notifications on).
            assertEquals(null, notificationText());
            // The notify flag is set by a request the app makes in the background after startup,
            // so it is polled for up to 400 × 50 ms, about 20 s.
            for (int i = 0; i < 400 && !id.notifyEnabled; i++) {
                Thread.sleep(50);
            }
            assertTrue(id.notifyEnabled);
            server.queueTransaction(id.serialNumber, true, "Pay", "Amount", "10.00");
            run("poll");
            assertEquals(app.getString(R.string.newtransaction), notificationText());
        } finally {
            server.stop();
        }
    }

    @Test
    public void crashIsLoggedToTheLogFile() throws Exception {
        // Checking the handler first makes the log assertions below test the handler the
        // application installed. The default handler runs on the crashing thread before it dies,
        // so after join its log entry has already been written.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        t.start();
        t.join();
        String log = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), Util.LOG_FILENAME).toPath()));
        assertTrue(log.contains("An unexpected error occurred."));
        assertTrue(log.contains("crash for the log"));
    }
}

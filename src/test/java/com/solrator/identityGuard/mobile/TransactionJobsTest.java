package com.solrator.identityGuard.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.StorageManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import stubs.identityserver.IdentityServer;
import stubs.identityserver.IdentityServer.IssuedIdentity;
import stubs.identityserver.IdentityServer.QueuedTransaction;

/** The transaction jobs through the screens and services the manifest names, against the identity-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {
    private Application app;
    private IdentityServer server;
    private IssuedIdentity issued;
    private String instanceId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StorageManager.reinit();
        server = IdentityServer.start(0);
        issued = register("Bank");
        instanceId = server.instanceIdOf(issued.serialNumber);
    }

    @After
    public void tearDown() {
        server.stop();
        ReflectionHelpers.setStaticField(PlatformDelegate.class, "rooted", null);
    }

    /** Online activation as OnlineActivation runs it: config, enrol with the registration password, store. */
    private IssuedIdentity register(String name) throws Exception {
        IssuedIdentity is = server.issueIdentity();
        IGConfig config = IGConfig.load(app, new URL(server.getBaseUrl()));
        TransactionProvider tp = new TransactionProvider(config.getTransactionURL());
        tp.setContext(app);
        Identity id = tp.createIdentityUsingRegPassword(PlatformDelegate.getCommCallback(), is.registrationPassword,
                is.serialNumber, TransactionManager.getInstance().getFakeDeviceId(), true, true, true, true);
        TokenIdentity ti = TokenIdentity.createOnline(name, id, config);
        ti.getBaseIdentity().setRegisteredForOnlineTransactions(true);
        ti.getBaseIdentity().setRegisteredForTransactions(true);
        ti.getBaseIdentity().setRegisteredForOfflineTransactions(true);
        Identities.getInstance().add(ti);
        Identities.getInstance().save();
        return is;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs an IntentService on an intent as the system does, until it stops itself. */
    private static void runService(Class<? extends android.app.Service> c, Intent intent) throws Exception {
        ServiceController<? extends android.app.Service> sc = Robolectric.buildService(c, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
    }

    /** The GCM message for a transaction, delivered to GCMIntentService. */
    private void push(String txnId) throws Exception {
        runService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .setClass(app, GCMIntentService.class).putExtra("txnid", txnId).putExtra("instanceid", instanceId));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        T a = (T) Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /** The screen an activity started last, opened. */
    private static <T extends Activity> T next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", i);
        return open(i);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The values of a details table, one "detail=value" per row. */
    private static String rows(Activity a) {
        TableLayout t = a.findViewById(R.id.details);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.getChildCount(); i++) {
            if (t.getChildAt(i) instanceof TableRow) {
                View r = t.getChildAt(i);
                sb.append(((TextView) r.findViewById(R.id.detail)).getText()).append('=')
                  .append(((TextView) r.findViewById(R.id.value)).getText()).append(';');
            }
        }
        return sb.toString();
    }

    private TransactionProcess pushed(boolean online, String summary, String value) throws Exception {
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, online, summary, "Amount", value);
        push(q.txnId);
        return open(shadowOf(notification(0).contentIntent).getSavedIntent());
    }

    @Test
    public void pushIsFetchedStoredNotifiedAndOpens() throws Exception {
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, false, "Pay Bob", "Amount", "10.00");
        push(q.txnId);

        assertEquals(0, TransactionManager.getInstance().get(q.txnId).getStatus());
        Notification n = notification(0);
        assertEquals(app.getString(R.string.notification_content_identity, "Bank"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TransactionProcess p = open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Pay Bob", text(p, R.id.summary));
        assertEquals("Amount=10.00;", rows(p));
        assertNull("opening clears the notification", notification(0));
    }

    @Test
    public void secondPushWhileOneIsShownShowsTheNewOne() throws Exception {
        QueuedTransaction first = server.queueTransaction(issued.serialNumber, false, "First", "Amount", "1.00");
        push(first.txnId);
        Intent tap = shadowOf(notification(0).contentIntent).getSavedIntent();
        org.robolectric.android.controller.ActivityController<TransactionProcess> shown =
                Robolectric.buildActivity(TransactionProcess.class, tap).setup();
        QueuedTransaction second = server.queueTransaction(issued.serialNumber, false, "Second", "Amount", "2.00");
        push(second.txnId);

        // The notification's flags (CLEAR_TOP|SINGLE_TOP) hand the intent to the screen on top.
        shown.newIntent(shadowOf(notification(0).contentIntent).getSavedIntent());
        idle();
        assertEquals("Second", text(shown.get(), R.id.summary));
        assertEquals(IGTransaction.STATUS_EXPIRED, TransactionManager.getInstance().get(first.txnId).getStatus());
    }

    @Test
    public void pushForIdentityNotAllowedOnThisDeviceGetsUnsecuredEntry() throws Exception {
        ShadowBuild.setTags("test-keys"); // a rooted device; the server's policy has allowUnsecured false
        ReflectionHelpers.setStaticField(PlatformDelegate.class, "rooted", null);
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, false, "Pay", "Amount", "1.00");
        push(q.txnId);

        assertNull("not fetched", TransactionManager.getInstance().get(q.txnId));
        assertNull(notification(0));
        TransactionList list = open(shadowOf(notification(1).contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.unsecured_device_transaction_received),
                shadowOf(dialog()).getMessage().toString());
        IGTransaction entry = TransactionManager.getInstance().get("unsecured" + q.txnId);
        assertEquals(IGTransaction.STATUS_ERROR, entry.getStatus());
        android.support.v7.widget.RecyclerView rv = list.findViewById(R.id.transaction_list);
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}

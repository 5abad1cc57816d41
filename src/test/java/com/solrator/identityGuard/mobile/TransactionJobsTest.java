/*
 * Exercises the transaction jobs end to end: pushes through the app's GCM receiver and
 * GCMIntentService, fetches by hand through StartupService, the answer screens, offline links and
 * the history list. setUp empties the stores, registers one online identity "Bank" against a local
 * IdentityServer and keeps its instance id for push messages; tearDown stops the server and clears
 * the two cached device checks. Helpers open activities from intents, follow the activity a screen
 * started, click, answer dialogs and read text, while waitFor polls a condition as the main looper
 * advances 20 ms per step. Outcomes are checked in notifications, in transactions reloaded from
 * storage and in the server's record of answers.
 */
package com.solrator.identityGuard.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.StorageManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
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
        // The store is reset before register, so "Bank" is the only identity and transaction
        // history starts empty.
        StorageManager.reinit();
        PINManager.getInstance(); // as the app's start reads it, before any identity: no PIN
        server = IdentityServer.start(0);
        issued = register("Bank");
        instanceId = server.instanceIdOf(issued.serialNumber);
    }

    @After
    public void tearDown() {
        server.stop();
        // the next check of the device is made afresh (both cache it)
        ReflectionHelpers.setStaticField(PlatformDelegate.class, "rooted", null);
        ReflectionHelpers.setStaticField(SecurityPolicyUtil.class, "sSecurityPolicyUtil", null);
    }

    /** Online activation as OnlineActivation runs it: config, enrol with the registration password, store. */
    private IssuedIdentity register(String name) throws Exception {
        // Follows OnlineActivation: the server issues a serial number and registration password,
        // the config is loaded from the server's base URL, and TransactionProvider enrols using
        // the fake device id. The result is wrapped as a TokenIdentity under the given name,
        // flagged for online, classic and offline transactions, and saved so that a reload sees
        // it. The issued record is returned so tests can queue transactions for its serial number.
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
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // with a frame: layout runs
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Each pass sleeps 20 ms and advances the looper 20 ms. The final assertion evaluates the
        // condition again, so one that becomes true on the last pass still passes.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {     // 20 s at most on a slow host
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs an IntentService on an intent as the system does, until it stops itself; then the system destroys it. */
    private static void runService(Class<? extends android.app.Service> c, Intent intent) throws Exception {
        // startCommand uses flags 0 and start id 1. An IntentService handles its intent on a
        // worker thread and stops itself when finished, so the test waits for that stop before
        // destroying the service.
        ServiceController<? extends android.app.Service> sc = Robolectric.buildService(c, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
    }

    /** The GCM message for a transaction, broadcast as the push service does; the app's receiver starts GCMIntentService. */
    private void push(String txnId) throws Exception {
        // The message is broadcast with the package name as its category, as GCM messages are, so
        // the app's receiver picks it up. Robolectric records the service the receiver starts
        // without running it, so it is taken from the shadow and run with runService.
        app.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_RECEIVE).addCategory(app.getPackageName())
                .putExtra("txnid", txnId).putExtra("instanceid", instanceId));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        runService(GCMIntentService.class, started);
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is showing; tests use this to show a
        // notification was cleared or never posted.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // Intents that name only an action or class name are resolved through the package manager
        // to a component first; an intent with no match fails at getComponentInfo with a
        // NullPointerException.
        if (intent.getComponent() == null) {
            intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
                    .getComponentInfo().getComponentName());
        }
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast is unchecked, so if the caller's type differs from the opened screen's class,
        // the failure is a ClassCastException at the caller's assignment.
        T a = (T) Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    /** The screen an activity started last, opened. */
    private static <T extends Activity> T next(Activity from) throws Exception {
        // Robolectric removes each started intent as it is read, so repeated calls return the next
        // screen the activity started.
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
        // Only TableRow children are read and any other child is skipped. A single row "Amount"
        // with "10.00" gives "Amount=10.00;", and every row ends with ';' so tests can match
        // ";Action=...;" anywhere in the string.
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

    /** The screen's transaction as stored after an app restart. */
    private static IGTransaction stored(Activity a) {
        // Clearing the singleton makes getInstance read the transaction again from storage, so the
        // status checked is the one that was saved, not the one held in memory.
        ReflectionHelpers.setStaticField(TransactionManager.class, "instance", null);
        return TransactionManager.getInstance().get(a.getIntent().getStringExtra("txnid"));
    }

    /** Menu "new transactions": FetchTransactions starts StartupService (cmd=poll), which runs, then the task reports. */
    private void fetchByHand(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.menu_new_transactions);
        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals("poll", poll.getStringExtra("cmd"));
        runService(StartupService.class, poll);
        // The wait ends once the latest dialog is not a ProgressDialog or is no longer showing, so
        // the result dialog or message of the fetch is then on top.
        waitFor(() -> !(dialog() instanceof android.app.ProgressDialog) || !dialog().isShowing());
        idle();
    }

    private TransactionProcess pushed(boolean online, String summary, String value) throws Exception {
        // Queues a transaction, pushes it, and opens the screen that the resulting notification
        // would start, just as tapping it would.
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, online, summary, "Amount", value);
        push(q.txnId);
        return open(shadowOf(notification(0).contentIntent).getSavedIntent());
    }

    @Test
    public void pushIsFetchedStoredNotifiedAndOpens() throws Exception {
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, false, "Pay Bob", "Amount", "10.00");
        push(q.txnId);

        // Right after the fetch the transaction is already stored, with status 0.
        assertEquals(0, TransactionManager.getInstance().get(q.txnId).getStatus());
        Notification n = notification(0);
        assertEquals(app.getString(R.string.notification_content_identity, "Bank"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TransactionProcess p = open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Pay Bob", text(p, R.id.summary));
        assertEquals("Amount=10.00;", rows(p));
        // Opening the transaction removes its notification, so notification id 0 is gone.
        assertNull("opening clears the notification", notification(0));
    }

    @Test
    public void secondPushWhileOneIsShownShowsTheNewOne() throws Exception {
        QueuedTransaction first = server.queueTransaction(issued.serialNumber, false, "First", "Amount", "1.00");
        push(first.txnId);
        Intent tap = shadowOf(notification(0).contentIntent).getSavedIntent();
        // The controller is kept so the second notification's intent can be delivered to this same
        // screen through newIntent.
        org.robolectric.android.controller.ActivityController<TransactionProcess> shown =
                Robolectric.buildActivity(TransactionProcess.class, tap).setup();
        QueuedTransaction second = server.queueTransaction(issued.serialNumber, false, "Second", "Amount", "2.00");
        push(second.txnId);

        // The notification's flags (CLEAR_TOP|SINGLE_TOP) hand the intent to the screen on top.
        shown.newIntent(shadowOf(notification(0).contentIntent).getSavedIntent());
        idle();
        assertEquals("Second", text(shown.get(), R.id.summary));
        // When the second transaction arrives, the first one is marked expired.
        assertEquals(IGTransaction.STATUS_EXPIRED, TransactionManager.getInstance().get(first.txnId).getStatus());
    }

    @Test
    public void pushesThatCannotBeUsedPostNothing() throws Exception {
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, false, "Pay", "Amount", "1.00");
        // The first message has a blank transaction id and goes directly to the service; the
        // second names an instance id that no stored identity has. Neither one posts a
        // notification or stores any transaction.
        runService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .setClass(app, GCMIntentService.class).putExtra("txnid", " ").putExtra("instanceid", instanceId));
        instanceId = "AAAAAAAAAAA="; // an identity this device does not hold
        push(q.txnId);
        assertNull(notification(0));
        assertNull(TransactionManager.getInstance().getTransactions());
    }

    @Test
    public void pushForIdentityNotAllowedOnThisDeviceGetsUnsecuredEntry() throws Exception {
        ShadowBuild.setTags("test-keys"); // a rooted device; the server's policy has allowUnsecured false
        // With the "test-keys" tag the device counts as rooted; the cached result is cleared so
        // the next check reads the new tag.
        ReflectionHelpers.setStaticField(PlatformDelegate.class, "rooted", null);
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, false, "Pay", "Amount", "1.00");
        push(q.txnId);

        assertNull("not fetched", TransactionManager.getInstance().get(q.txnId));
        assertNull(notification(0));
        // Notification id 1, not id 0, opens the transaction list. The only stored entry is one
        // under "unsecured" followed by the id, with error status, and the list shows just that
        // one row.
        TransactionList list = open(shadowOf(notification(1).contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.unsecured_device_transaction_received),
                shadowOf(dialog()).getMessage().toString());
        IGTransaction entry = TransactionManager.getInstance().get("unsecured" + q.txnId);
        assertEquals(IGTransaction.STATUS_ERROR, entry.getStatus());
        RecyclerView rv = list.findViewById(R.id.transaction_list);
        assertEquals(1, rv.getAdapter().getItemCount());

        fetchByHand(list); // nothing is polled for it either, and the message says why
        assertEquals(app.getString(R.string.unsecured_device_transaction_poll), shadowOf(dialog()).getMessage().toString());
        assertNull(TransactionManager.getInstance().get(q.txnId));
    }

    @Test
    public void fetchByHandListsAndOpensPendingOnesOrSaysThereAreNone() throws Exception {
        // With nothing queued, a fetch shows the no-transactions message and opens no screen. With
        // one online transaction queued, the notification goes to TransactionPending, which opens
        // TransactionProcess for it.
        TransactionList list = open(new Intent(TransactionList.class.getName()));
        fetchByHand(list);
        assertEquals(app.getString(R.string.notransactions), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(list).getNextStartedActivity());

        QueuedTransaction q = server.queueTransaction(issued.serialNumber, true, "Log in", "Site", "bank.example");
        fetchByHand(list);
        assertEquals(TransactionPending.class.getName(),
                shadowOf(notification(0).contentIntent).getSavedIntent().getComponent().getClassName());
        TransactionPending pending = next(list);
        TransactionProcess p = next(pending);
        assertEquals(q.txnId, p.getIntent().getStringExtra("txnid"));
        assertEquals("Site=bank.example;", rows(p));

        // Answered: the queue closes and hands on to the main screen (by its action).
        click(p, R.id.ok);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(p::isFinishing);
        // Robolectric does not pass a finished screen's result back by itself, so
        // TransactionProcess's result is handed to TransactionPending here; that screen then
        // finishes and starts the main screen, found by resolving the intent's action.
        shadowOf(pending).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertTrue(pending.isFinishing());
        Intent main = shadowOf(pending).getNextStartedActivity();
        assertEquals(EntrustIdentityGuardMobile.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
    }

    @Test
    public void classicConfirmShowsTheCodeTheServerChecksAndSaves() throws Exception {
        // The confirmation code is read from the clipboard after the copy menu, and the server has
        // to accept it. Confirming then opens details whose last rows are the action and the
        // amount, and the reloaded status is STATUS_CONFIRM.
        TransactionProcess p = pushed(false, "Pay", "10.00");
        click(p, R.id.ok);
        TransactionConfirm c = next(p);
        shadowOf(c).clickMenuItem(R.id.menu_copy);
        String code = ((ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(code, server.checkConfirmationCode(p.getIntent().getStringExtra("txnid"), code));

        click(c, R.id.ok);
        answer(DialogInterface.BUTTON_POSITIVE);
        TransactionDetails d = next(c);
        assertTrue(rows(d), rows(d).endsWith(";Action=Confirm;Amount=10.00;"));
        assertEquals(IGTransaction.STATUS_CONFIRM, stored(d).getStatus());
    }

    @Test
    public void classicConcernAndCancelAreSavedAndShown() throws Exception {
        // The concern screen names the identity "Bank"; agreeing and confirming stores
        // STATUS_CONCERN. A classic cancel stores STATUS_CANCELED and sends no answer to the
        // server, so responseOf returns null.
        TransactionProcess p = pushed(false, "Pay", "20.00");
        click(p, R.id.concern);
        TransactionConcern c = next(p);
        assertEquals(app.getString(R.string.concernmsg, "Bank"), text(c, R.id.concernmsg));
        click(c, R.id.agree);
        answer(DialogInterface.BUTTON_POSITIVE);
        TransactionDetails d = next(c);
        assertTrue(rows(d), rows(d).contains(";Action=Concern;"));
        assertEquals(IGTransaction.STATUS_CONCERN, stored(d).getStatus());

        p = pushed(false, "Pay", "30.00");
        click(p, R.id.cancel);
        answer(DialogInterface.BUTTON_POSITIVE);
        d = next(p);
        assertTrue(rows(d), rows(d).contains(";Action=Canceled;"));
        assertEquals(IGTransaction.STATUS_CANCELED, stored(d).getStatus());
        assertNull("nothing sent to the server", server.responseOf(p.getIntent().getStringExtra("txnid")));
    }

    @Test
    public void onlineAnswersReachTheServerWhichChecksThem() throws Exception {
        // buttons[i] and answers[i] go together: each pass answers a new online transaction with
        // one button and expects that server response.
        int[] buttons = { R.id.ok, R.id.concern, R.id.cancel };
        String[] answers = { "CONFIRM", "CONCERN", "CANCEL" };
        for (int i = 0; i < 3; i++) {
            TransactionProcess p = pushed(true, "Log in", "bank.example");
            String txnId = p.getIntent().getStringExtra("txnid");
            click(p, buttons[i]);
            answer(DialogInterface.BUTTON_POSITIVE);
            waitFor(p::isFinishing);
            assertEquals(answers[i], server.responseOf(txnId));
            String code = TransactionProvider.getConfirmationCode(Identities.getInstance()
                    .getBySerialNumber(issued.serialNumber).getBaseIdentity(), TransactionManager.getInstance().get(txnId));
            String log = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), Util.LOG_FILENAME).toPath()));
            // The computed confirmation code and the transaction id must not appear anywhere in
            // the log file after the answer has been sent.
            assertFalse("the code and the transaction id stay out of the log file", log.contains(code) || log.contains(txnId));
            TransactionDetails d = next(p);
            assertEquals(i == 0 ? 1 : i == 1 ? 3 : 2, stored(d).getStatus());
        }
    }

    @Test
    public void onlineAnswerThatCannotBeSavedSaysSo() throws Exception {
        int[] buttons = { R.id.ok, R.id.concern, R.id.cancel };
        // Once the transaction was stored by the push, the storage file is replaced with a
        // directory so the answer cannot be written; the error dialog has to stay showing. The
        // directory is removed again before the screen is expected to finish.
        File store = app.getFileStreamPath("transactionstorage");
        for (int button : buttons) {
            TransactionProcess p = pushed(true, "Log in", "bank.example");
            store.delete();
            store.mkdir(); // the transactions file can no longer be written
            click(p, button);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.error_generating_confirmation_code), shadowOf(dialog()).getMessage().toString());
            assertTrue(dialog().isShowing());
            store.delete();
            waitFor(p::isFinishing);
        }
    }

    @Test
    public void onlineAnswerRefusedByTheServerMarksTheTransactionFailed() throws Exception {
        TransactionProcess p = pushed(true, "Log in", "bank.example");
        String txnId = p.getIntent().getStringExtra("txnid");
        // Sending the correct code to the server before the app does makes the server refuse the
        // app's answer; after the failure dialog is dismissed, details show Action=Error and the
        // stored status is STATUS_ERROR.
        server.checkConfirmationCode(txnId, TransactionProvider.getConfirmationCode(
                Identities.getInstance().getBySerialNumber(issued.serialNumber).getBaseIdentity(),
                TransactionManager.getInstance().get(txnId))); // answered elsewhere first
        click(p, R.id.ok);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.online_transaction_failed).equals(shadowOf(dialog()).getMessage().toString()));
        answer(DialogInterface.BUTTON_POSITIVE);
        TransactionDetails d = next(p);
        assertTrue(rows(d), rows(d).contains(";Action=Error;"));
        assertEquals(IGTransaction.STATUS_ERROR, stored(d).getStatus());
    }

    @Test
    public void offlineLinkOpensTheTransaction() throws Exception {
        QueuedTransaction q = server.queueTransaction(issued.serialNumber, false, "Sign", "To", "Bob");
        // The server's offline link, opened with ACTION_VIEW, resolves to QuickLinkActivity, which
        // opens TransactionProcess; the code copied from the confirm screen must pass the server's
        // check.
        Activity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.offlineTransactionLink(q))));
        assertEquals(QuickLinkActivity.class, link.getClass());
        TransactionProcess p = next(link);
        assertEquals("Sign", text(p, R.id.summary));
        assertEquals("To=Bob;", rows(p));
        click(p, R.id.ok);
        TransactionConfirm c = next(p);
        shadowOf(c).clickMenuItem(R.id.menu_copy);
        String code = ((ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(code, server.checkConfirmationCode(q.txnId, code));
    }

    private static void history(String txnId, String name, int minutesAgo, int status) {
        // Builds a stored transaction for the named identity's identity id, dated minutesAgo
        // before now; 4 minutes gives 240000 ms. It is only added in memory, and the caller saves
        // the whole set afterwards.
        Transaction t = new Transaction();
        t.setTransactionId(txnId);
        t.setIdentityId(Identities.getInstance().getByName(name).getBaseIdentity().getIdentityId());
        t.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        IGTransaction g = new IGTransaction(t);
        g.setStatus(status);
        TransactionManager.getInstance().addTransaction(g);
    }

    /** The history as shown: "txnid:icon" per row. */
    private static String shown(TransactionList list) {
        // Each row's icon is named by the resource entry its drawable was created from.
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, which is
        // why the test sets a tall screen; trim drops the trailing space.
        RecyclerView rv = list.findViewById(R.id.transaction_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            ImageView icon = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.icon);
            sb.append(((TransactionListAdapter) rv.getAdapter()).getTransaction(i).getTransactionId()).append(':')
              .append(list.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every row
    public void historyShowsStatusIconsSortsByDateOrIdentityKeptAndOpensDetails() throws Exception {
        register("Alpha");
        history("TXN-1", "Bank", 4, IGTransaction.STATUS_CONFIRM);
        history("TXN-2", "Alpha", 3, IGTransaction.STATUS_CONCERN);
        history("TXN-3", "Bank", 2, IGTransaction.STATUS_CANCELED);
        history("TXN-4", "Alpha", 5, IGTransaction.STATUS_EXPIRED);
        history("TXN-5", "Bank", 1, IGTransaction.STATUS_ERROR);
        history("TXN-6", "Bank", 0, IGTransaction.STATUS_PENDING);
        TransactionManager.getInstance().save();

        TransactionList list = open(new Intent(TransactionList.class.getName()));
        // The pending TXN-6 is not listed, so six stored transactions show as five rows, newest
        // first: TXN-5 at 1 minute ago through TXN-4 at 5 minutes ago.
        assertEquals("TXN-5:icon_error TXN-3:icon_cancel TXN-2:icon_concern TXN-1:icon_confirm TXN-4:icon_expired", shown(list));
        click(list, R.id.identity);
        // Sorted by identity, Alpha's rows (TXN-2, TXN-4) come before Bank's (TXN-5, TXN-3,
        // TXN-1), each group newest first. Reopening the list keeps this sort, and tapping row 1
        // opens TXN-4's details with Action=Expired.
        String byIdentity = "TXN-2:icon_concern TXN-4:icon_expired TXN-5:icon_error TXN-3:icon_cancel TXN-1:icon_confirm";
        assertEquals(byIdentity, shown(list));

        list = open(new Intent(TransactionList.class.getName()));
        assertTrue("sort kept", ((RadioButton) list.findViewById(R.id.identity)).isChecked());
        assertEquals(byIdentity, shown(list));
        ((RecyclerView) list.findViewById(R.id.transaction_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        TransactionDetails d = next(list);
        assertEquals("TXN-4", d.getIntent().getStringExtra("txnid"));
        assertTrue(rows(d), rows(d).contains(";Action=Expired;"));
    }
}

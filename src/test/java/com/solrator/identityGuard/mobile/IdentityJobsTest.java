/*
 * Drives the identity screens through Robolectric the way a user does. Each test resolves intents
 * through the manifest, types into fields, picks options, drawer and context-menu items, and
 * presses dialog buttons. It then checks the stored identities, the preferences, the clipboard and
 * the intents that were started. setUp reinitialises storage, clears the PreferencesManager
 * singleton and starts a fresh IdentityServer, which supplies config.json, registration,
 * activation links and OTP values. Screens hand off through next(), which polls the main looper
 * with settle() until an intent has been started, then opens it. open() records every controller
 * in opened so that tearDown can close it before stopping the server.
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
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.StorageManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.identityserver.IdentityServer;

/** The identity jobs, each run from its screen as a user runs it, against the identity-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdentityJobsTest {
    private Application app;
    private IdentityServer server;
    /**
     * Every controller built by open(), including those reached through next(); tearDown walks
     * this list, so a screen only gets closed if it went through open().
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before any screen is opened, so later assertNull(getByName(...)) checks see only
        // identities that this test created.
        StorageManager.reinit();
        app = RuntimeEnvironment.getApplication();
        // PreferencesManager keeps the context of its first caller; give it this test's application.
        java.lang.reflect.Field prefs = PreferencesManager.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        // The target is null because the field is static; the test's own application is then
        // passed to the next getInstance(app) call.
        prefs.set(null, null);
        // A new server for each test; a test that stops it part-way must start another before it
        // ends, because tearDown calls stop() on whatever this field holds.
        server = IdentityServer.start(0);
    }

    /** Closes the screens opened and resets the running flag: the main screen keeps both in statics. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : opened) {
            // The lifecycle steps must run in this order, and each runs on its own, so that a
            // screen that is already finishing or stopped still gets its later steps.
            for (Runnable step : new Runnable[] { c::pause, c::stop, c::destroy }) {
                try {
                    step.run();
                } catch (RuntimeException alreadyThere) {
                    // that step has run already
                }
            }
        }
        Util.setAppRunningAndPinRequired(true);             // as a fresh process starts
        server.stop();
    }

    @Test
    public void addIdentityByHandRegistersAndShowsItsOtp() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        Activity add = open(new Intent(AddIdentity.class.getName()));
        type(add, R.id.address, server.getBaseUrl().replace("https://", ""));
        add.findViewById(R.id.name).requestFocus();   // leaving the address loads config.json
        // The wait ends when Identities has an instance and no dialog is showing; the name is
        // typed only after that, so the config load cannot overwrite it (other tests see the load
        // fill the name field).
        settle(() -> Identities.getInstance() != null && dialog() == null);
        type(add, R.id.name, "Work");
        typeCode(add, issued.serialNumber, issued.activationCode);
        menu(add, R.id.menu_save);
        Activity otp = next(add);
        assertEquals(OTPResponse.class, otp.getClass());
        TokenIdentity id = Identities.getInstance().getByName("Work");
        // A registration status of 0 is what an identity saved online with a reachable server ends
        // with here; the offline test below never reaches this state.
        assertEquals(0, id.getTransactionRegistrationStatus());
    }

    @Test
    public void addIdentityShowsTheRegistrationCodeWithoutServerOrWhenItCannotRegister() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        Activity add = open(new Intent(AddIdentity.class.getName()));
        // No address is typed, so saving has no server to register with and goes straight to the
        // registration-code screen.
        type(add, R.id.name, "Offline");
        typeCode(add, issued.serialNumber, issued.activationCode);
        menu(add, R.id.menu_save);
        Activity code = next(add);
        assertEquals(RegistrationCode.class, code.getClass());
        // The code shown must be the stored identity's own registration code, and it must not be
        // empty.
        assertEquals(Identities.getInstance().getByName("Offline").getBaseIdentity().getRegistrationCode(),
                     text(code, R.id.registrationcode));
        assertFalse(text(code, R.id.registrationcode).isEmpty());

        IdentityServer.IssuedIdentity other = server.issueIdentity();
        Activity again = open(new Intent(AddIdentity.class.getName()));
        type(again, R.id.address, server.getBaseUrl().replace("https://", ""));
        again.findViewById(R.id.name).requestFocus();
        // Waits until config.json has filled the name field, which proves the server answered
        // before it is stopped below.
        settle(() -> "Stand-in Server".equals(text(again, R.id.name)));
        type(again, R.id.name, "Unreached");
        typeCode(again, other.serialNumber, other.activationCode);
        // The server is stopped after the config has loaded but before saving, so only the
        // registration request fails.
        server.stop();
        menu(again, R.id.menu_save);
        // The no-connection dialog appears from background work, so settle() polls for it; its OK
        // button still leads to the registration-code screen.
        settle(() -> dialog() != null && message(dialog()).equals(again.getString(R.string.registration_failed_no_connection)));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegistrationCode.class, next(again).getClass());
        // Replaces the stopped server so that tearDown has a running one to stop.
        server = IdentityServer.start(0);
    }

    @Test
    public void addIdentityRefusesBadEntriesAndCodesTheServerRefuses() throws Exception {
        // Stored first so that the name "Alpha" already exists and the first refused entry hits
        // the duplicate-name check.
        store("Alpha");
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        IdentityServer.IssuedIdentity other = server.issueIdentity();
        // Replaces the tenth character with the next digit modulo 10, dropping anything after it;
        // for example "1234567899" becomes "1234567890", a serial that differs in one digit.
        String badSerial = issued.serialNumber.substring(0, 9) + (char) ('0' + (issued.serialNumber.charAt(9) - '0' + 1) % 10);
        // Applies the same one-digit change to the sixteenth character of the activation code, for
        // example a trailing '4' becomes '5'.
        String badCode = issued.activationCode.substring(0, 15) + (char) ('0' + (issued.activationCode.charAt(15) - '0' + 1) % 10);
        Activity add = open(new Intent(AddIdentity.class.getName()));
        type(add, R.id.address, server.getBaseUrl().replace("https://", ""));
        add.findViewById(R.id.name).requestFocus();
        settle(() -> "Stand-in Server".equals(text(add, R.id.name)));

        // Each row holds a name, a serial, an activation code and the name of the string resource
        // for the expected message; a null serial means only the name is checked. "Twenty-one
        // characters" is 21 characters long.
        String[][] refused = { { "Alpha", null, null, "nameexists" },
                               { "Twenty-one characters", null, null, "nametoolong" },
                               { "Work", badSerial, issued.activationCode, "invalidsernum" },
                               { "Work", issued.serialNumber, badCode, "invalidactcode" } };
        for (String[] entry : refused) {
            type(add, R.id.name, entry[0]);
            if (entry[1] == null) {
                add.findViewById(R.id.sernum1).requestFocus();   // leaving the name checks it
            } else {
                typeCode(add, entry[1], entry[2]);
            }
            // Looks the expected message up by resource name, so the table can hold names instead
            // of R constants.
            int expected = add.getResources().getIdentifier(entry[3], "string", add.getPackageName());
            // There is no settle() here: the check must show its dialog on focus change or typing
            // alone, without background work.
            assertEquals(add.getString(expected), message(dialog()));
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
        }

        typeCode(add, issued.serialNumber, other.activationCode);   // a code of another identity
        menu(add, R.id.menu_save);
        // The server itself rejects the pairing, so the message arrives asynchronously after the
        // save.
        settle(() -> dialog() != null && message(dialog()).equals(add.getString(R.string.unauthorized_error_message)));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(Identities.getInstance().getByName("Work"));
        // Concatenating the two fields equals "" only if both the first serial field and the last
        // code field were cleared.
        assertEquals("", text(add, R.id.sernum1) + text(add, R.id.actcode4));
    }

    @Test
    public void activationLinkActivatesOnline() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        assertEquals(OTPResponse.class, activateByLink(issued, "Mail").getClass());
        TokenIdentity id = Identities.getInstance().getByName("Mail");
        assertTrue(id.getBaseIdentity().isRegisteredForOnlineTransactions());
        // The stored identity id must match the instance id that the server recorded for this
        // serial, which shows that the link registered it online.
        assertEquals(id.getBaseIdentity().getIdentityId(), server.instanceIdOf(issued.serialNumber));
    }

    @Test
    public void otpScreenShowsTheCodeItsCountdownAndTheServerTimeCheck() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        // Moves the server clock 15 minutes away from the device clock, so the OTP screen shows
        // the time-sync indicator that is clicked at the end.
        server.setClockOffset(15 * 60 * 1000);
        Activity otp = activateByLink(issued, "Mail");
        settle(() -> otp.findViewById(R.id.time_sync).getVisibility() == View.VISIBLE);
        // Milliseconds left in the current 30 s window; for example, at 28.5 s into the window
        // msLeft is 1500, so the test sleeps 1600 ms and reads in the next window.
        long msLeft = 30000 - System.currentTimeMillis() % 30000;
        if (msLeft < 4000) {                                // read the screen well inside one window
            Thread.sleep(msLeft + 100);
        }
        Thread.sleep(1200);                                 // the digits are drawn one by one, the LEDs tick
        idle();

        // The time the screen computed its OTP for; feeding that same time to the server gives the
        // digits expected on screen.
        long shownAt = Identities.getInstance().getByName("Mail").getLastTime();
        String expected = server.otp(issued.serialNumber, shownAt);
        // The first row of the response table has one ImageView per digit; each drawable's
        // resource entry name minus "top_" is that digit, so "top_7" gives "7".
        TableRow top = (TableRow) ((TableLayout) otp.findViewById(R.id.responsecode)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < top.getChildCount(); i++) {
            int res = shadowOf(((ImageView) top.getChildAt(i)).getDrawable()).getCreatedFromResId();
            shown.append(otp.getResources().getResourceEntryName(res).replace("top_", ""));
        }
        assertEquals(expected, shown.toString());

        idle();                                             // the LEDs as of now
        // Whole seconds left in the window; at 17 s into it, left is 13.
        int left = (int) (30 - (System.currentTimeMillis() / 1000) % 30);
        LinearLayout timer = otp.findViewById(R.id.timer);
        int lit = 0;
        for (int i = 0; i < timer.getChildCount(); i++) {
            int res = shadowOf(((ImageView) timer.getChildAt(i)).getDrawable()).getCreatedFromResId();
            lit += res == R.drawable.led_clear ? 0 : 1;
        }
        // One LED of slack, since the LEDs tick on the screen's schedule while left is read from
        // the clock a moment later.
        assertTrue(lit + " lit, " + left + " s left", Math.abs(lit - left) <= 1);

        menu(otp, R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) otp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(otp.getString(R.string.otp_copied), ShadowToast.getTextOfLatestToast());

        // If more than 25 s of the window have passed, the test waits until 100 ms into the next
        // one, so the rewind below and the resume fall in the same window.
        long now = System.currentTimeMillis();              // left late in a window, back just after it ended
        if (now % 30000 > 25000) {
            Thread.sleep(30000 - now % 30000 + 100);
            now = System.currentTimeMillis();
        }
        // Puts the screen's last OTP time 1 s before the current window began; for now = 60 500 ms
        // that is 59 000. The resume must then notice the old window and compute a new OTP.
        Identities.getInstance().getByName("Mail").setLastTime(now - now % 30000 - 1000);
        // The last controller opened is the OTP screen, since activateByLink ends with next();
        // pausing and resuming it repeats what a user does on leaving and coming back.
        opened.get(opened.size() - 1).pause().resume();
        idle();
        menu(otp, R.id.menu_copy);
        // The copied code must now be the one for the current time, not the one shown before the
        // pause.
        assertEquals(server.otp(issued.serialNumber, now), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        otp.findViewById(R.id.time_sync).performClick();
        assertEquals(otp.getString(R.string.time_mismatch_error), message(dialog()));
    }

    @Test
    public void activationLinksThatCannotActivateShowTheirMessages() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        // Swaps the registration password in the link, so the server refuses the registration on
        // save.
        String refused = server.activationLink(issued).replace(issued.registrationPassword, "WRONGPASSWD");
        // The link screen forwards to online activation; next() opens that screen.
        Activity online = next(open(new Intent(Intent.ACTION_VIEW, Uri.parse(refused))));
        settle(() -> "Stand-in Server".equals(text(online, R.id.name)));
        type(online, R.id.name, "Mail");
        menu(online, R.id.menu_save);
        settle(() -> dialog() != null && message(dialog()).equals(online.getString(R.string.unauthorized_error_message)));
        assertEquals(online.getString(R.string.unauthorized_error_message), message(dialog()));
        assertNull(Identities.getInstance().getByName("Mail"));

        // A link protected by the password "s3cret", which the link screen asks for in a dialog
        // before going further.
        Activity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.secureActivationLink(issued, "s3cret"))));
        Dialog prompt = dialog();
        ((EditText) find(prompt.getWindow().getDecorView(), EditText.class)).setText("guess");
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(link.getString(R.string.secure_activation_tampered_error_msg), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A wrong password shows the tampered message, and its OK button only closes the link
        // screen; no other screen is started.
        assertTrue(link.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scannedActivationQrCodeActivatesOffline() throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        // Granted before the screen opens, so that it goes ahead and uses the camera.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        QrCaptureActivity scan = (QrCaptureActivity) open(new Intent(QrCaptureActivity.class.getName()));
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // Calls surfaceCreated on each registered callback by hand, after which the screen's
        // camera manager holds a Camera for the preview callback below.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // Reads two private fields by reflection to reach the Camera that the screen opened.
        Camera camera = (Camera) field(field(scan, "mCameraManager"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's own preview size, so the scanner decodes it as a real
        // preview would.
        shadowOf(camera).invokePreviewCallback(frame(server.secureActivationLink(issued, "s3cret"), size.width, size.height));

        Activity link = next(scan);
        assertEquals(QuickLinkActivity.class, link.getClass());
        Dialog prompt = dialog();
        ((EditText) find(prompt.getWindow().getDecorView(), EditText.class)).setText("s3cret");
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        Activity offline = next(link);
        assertEquals(OfflineActivation.class, offline.getClass());
        settle(() -> "Stand-in Server".equals(text(offline, R.id.name)));
        // The activation code is shown grouped, with its first four digits followed by a '-'.
        assertEquals(issued.activationCode.substring(0, 4) + "-", text(offline, R.id.actcode).substring(0, 5));
        type(offline, R.id.name, "Bank");
        menu(offline, R.id.menu_activate);
        // The confirmation dialog names the identity being activated.
        settle(() -> dialog() != null && message(dialog()).contains("Bank"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(OTPResponse.class, next(offline).getClass());
        assertEquals(0, Identities.getInstance().getByName("Bank").getTransactionRegistrationStatus());
        assertFalse(issued.deviceId.isEmpty());
    }

    @Test
    public void identityListOpensReordersSetsDefaultRemovesAndItsDrawerGoesWhereItSays() throws Exception {
        store("Alpha").setDefaultIdentity(true);            // the first identity is the default, as AddIdentity makes it
        // The default is also written under the preference key that the list and the launcher
        // read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_default_identity", "Alpha").commit();
        store("Beta");
        Activity list = open(new Intent(EntrustIdentityGuardMobile.class.getName()));
        RecyclerView rows = list.findViewById(R.id.identities);
        assertEquals("Alpha Beta", names(rows));

        // Clicking the second row opens the OTP screen for that row's identity, passed as the
        // "idname" extra.
        rows.getChildAt(1).performClick();
        Activity otp = next(list);
        assertEquals(OTPResponse.class, otp.getClass());
        assertEquals("Beta", otp.getIntent().getStringExtra("idname"));
        drawer(otp, R.string.identities);
        assertEquals(EntrustIdentityGuardMobile.class, next(otp).getClass());

        context(list, 1, R.id.context_menu_set_default);
        assertEquals("Beta", PreferencesManager.getInstance(app).getDefaultIdentityPreference());
        // Only the row of the default identity shows the default label; clearing it later leaves
        // that text empty.
        assertEquals(list.getString(R.string.default_string), text(rows.getChildAt(1), R.id.default_string));
        context(list, 1, R.id.context_menu_up);
        assertEquals("Beta Alpha", names(rows));
        context(list, 1, R.id.context_menu_down);        // Alpha is last already: the menu hides it
        assertEquals("Beta Alpha", names(rows));
        // Moving the first row down swaps the two rows back.
        context(list, 0, R.id.context_menu_down);
        assertEquals("Alpha Beta", names(rows));
        context(list, 1, R.id.context_menu_clear_default);
        // Clearing the default stores the "none" string as the preference, not an empty value.
        assertEquals(list.getString(R.string.none), PreferencesManager.getInstance(app).getDefaultIdentityPreference());
        assertEquals("", text(rows.getChildAt(1), R.id.default_string));
        // Consumes the intents started so far, since next() falls back to the application's
        // started activities and would otherwise pick up a leftover one.
        drain();
        // The launcher intent resolves through the manifest; with no default identity, the
        // launcher then opens the list.
        Activity splash = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                                             .setPackage(app.getPackageName()));
        assertEquals(EntrustIdentityGuardMobile.class, next(splash).getClass());   // no default: the list

        context(list, 0, R.id.context_menu_remove);
        assertEquals(list.getString(R.string.confirmremove, "Alpha"), message(dialog()));
        // The negative button keeps the identity; only the second removal, confirmed with the
        // positive button, deletes it.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        context(list, 0, R.id.context_menu_remove);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Beta", names(rows));
        assertNull(Identities.getInstance().getByName("Alpha"));

        drawer(list, R.string.settings);
        // Settings is checked by the class name of the started intent and is not opened.
        assertEquals(PreferencesFragmentActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        drawer(list, R.string.menu_item_scan_qr_code);
        assertEquals(QrCaptureActivity.class, next(list).getClass());
        drawer(list, R.string.transactionhistory);
        assertEquals(TransactionList.class, next(list).getClass());
        drawer(list, R.string.info);
        assertEquals(HelpCategory.class, next(list).getClass());
        drain();
        drawer(list, R.string.identities);
        // Choosing the list's own drawer entry starts nothing and leaves the list open.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }

    @Test
    public void editRenamesKeepingTheDefaultChangesTheAddressAndReactivates() throws Exception {
        TokenIdentity alpha = store("Alpha");
        // Alpha is the default, so the rename below must carry the preference to the new name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_default_identity", "Alpha").commit();
        Activity list = open(new Intent(EntrustIdentityGuardMobile.class.getName()));
        context(list, 0, R.id.context_menu_edit);
        Activity edit = next(list);
        assertEquals(EditIdentity.class, edit.getClass());

        type(edit, R.id.address, server.getBaseUrl().replace("https://", ""));
        edit.findViewById(R.id.name).requestFocus();      // leaving the address loads config.json
        settle(() -> "Stand-in Server".equals(text(edit, R.id.name)));
        type(edit, R.id.name, "Alpha");                   // only the address changes
        menu(edit, R.id.menu_save);
        // The save registers at the new address in the background; the screen finishes only once
        // that has succeeded.
        settle(edit::isFinishing);                          // registered at the new address
        assertTrue(edit.isFinishing());
        assertEquals(server.getBaseUrl(), alpha.getTransactionURL());
        assertTrue(alpha.getBaseIdentity().isRegisteredForTransactions());

        Activity rename = open(new Intent(app, EditIdentity.class).putExtra("idname", "Alpha"));
        type(rename, R.id.name, "Work");
        menu(rename, R.id.menu_save);
        assertTrue(rename.isFinishing());
        assertEquals("Work", alpha.getName());
        // Renaming rewrites the default-identity preference to the new name.
        assertEquals("Work", PreferencesManager.getInstance(app).getDefaultIdentityPreference());

        Activity again = open(new Intent(app, EditIdentity.class).putExtra("idname", "Work"));
        menu(again, R.id.menu_reactivate);
        assertEquals(again.getString(R.string.confirmreactivate), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Activity add = next(again);
        assertEquals(AddIdentity.class, add.getClass());
        // Confirming reactivation deactivates the existing identity and opens AddIdentity with its
        // name filled in.
        assertFalse(alpha.getIsActivated());
        assertEquals("Work", text(add, R.id.name));
        add.findViewById(R.id.address).requestFocus();
        add.findViewById(R.id.name).requestFocus();       // the address is loaded again
        settle(() -> "Stand-in Server".equals(text(add, R.id.name)));
        type(add, R.id.name, "Work");
        // A new serial and activation code from the server, which replace the old ones on the same
        // identity name.
        IdentityServer.IssuedIdentity renewed = server.issueIdentity();
        typeCode(add, renewed.serialNumber, renewed.activationCode);
        menu(add, R.id.menu_save);
        settle(add::isFinishing);
        TokenIdentity work = Identities.getInstance().getByName("Work");
        assertEquals(renewed.serialNumber, work.getBaseIdentity().getSerialNumber());
        assertTrue(work.getIsActivated());
        assertEquals(0, work.getTransactionRegistrationStatus());
    }

    @Test
    public void helpOpensByContextIdAndByCategory() throws Exception {
        Activity add = open(new Intent(AddIdentity.class.getName()));
        menu(add, R.id.menu_info);                          // context "1"
        Activity topic = next(add);
        assertEquals(HelpTopic.class, topic.getClass());
        assertTrue(helpText(topic).contains("16-digit activation code"));

        Activity list = open(new Intent(EntrustIdentityGuardMobile.class.getName()));
        drawer(list, R.string.info);
        Activity root = next(list);
        assertEquals(HelpCategory.class, root.getClass());
        // Layout must run before the RecyclerView has child views to read or click.
        RecyclerView entries = laidOut(root.findViewById(R.id.help_list));
        assertEquals("Identities", text(entries.getChildAt(0), R.id.name));
        entries.getChildAt(0).performClick();
        Activity identities = next(root);
        assertEquals(HelpCategory.class, identities.getClass());
        entries = laidOut(identities.findViewById(R.id.help_list));
        // The fourth entry of the identities category.
        assertEquals("Editing an identity", text(entries.getChildAt(3), R.id.name));
        entries.getChildAt(3).performClick();
        assertTrue(helpText(next(identities)).contains("Reactivate"));
    }

    // ---- helpers ----

    private static String helpText(Activity topic) {
        // The topic's text is the data last passed to loadDataWithBaseURL on its WebView.
        return shadowOf((WebView) topic.findViewById(R.id.contents)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Creates, orders and saves an identity without going through any screen; it gets the next
     * free order, so identities are listed in the order they were stored.
     */
    private TokenIdentity store(String name) throws Exception {
        IdentityServer.IssuedIdentity issued = server.issueIdentity();
        TokenIdentity id = TokenIdentity.create(name, "device", issued.serialNumber, issued.activationCode,
                                                null, null, new MobileSecurityPolicy());
        id.setOrder(Identities.getInstance().getNextOrder());
        Identities.getInstance().add(id);
        Identities.getInstance().save();
        return id;
    }

    private static RecyclerView laidOut(RecyclerView rows) {
        idle();
        // A measure spec of 0 is UNSPECIFIED; layout then places the list in a fixed 480x800 box,
        // so only rows that fit get views.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** The names the identity list's rows show. */
    private static String names(RecyclerView rows) {
        laidOut(rows);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Joins with single spaces, so two rows read "Alpha Beta".
            s.append(i == 0 ? "" : " ").append(text(rows.getChildAt(i), R.id.idname));
        }
        return s.toString();
    }

    /** Long-presses the row and picks the item from the context menu shown (when it offers it). */
    private static void context(Activity list, int row, int item) {
        RecyclerView rows = list.findViewById(R.id.identities);
        // Lays out the list first, so the requested row has a view to long-press.
        names(rows);
        assertTrue(rows.getChildAt(row).performLongClick());
        idle();
        Dialog shown = dialog();
        // The context menu appears as a dialog whose ListView adapter holds MenuItem entries.
        ListView menu = (ListView) find(shown.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                // Clicks only an item with a matching id; if the menu hides the item, nothing is
                // clicked and the list stays as it was.
                menu.performItemClick(null, i, i);
            }
        }
        // Dismissed if no item closed it, because dialog() returns the latest showing dialog and
        // later checks must not see this one.
        if (shown.isShowing()) {
            shown.dismiss();
        }
        idle();
    }

    /** Picks the options-menu item, which must be offered (shown and enabled) at that moment. */
    private static void menu(Activity a, int item) {
        // A fresh menu built and prepared now, so visibility and enablement reflect the screen's
        // current state.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        assertTrue("menu item not offered", m.findItem(item).isVisible() && m.findItem(item).isEnabled());
        assertTrue(shadowOf(a).clickMenuItem(item));
        idle();
    }

    private static void drawer(Activity a, int entry) {
        // Drawer options are found by a tag equal to their label text.
        View option = a.findViewById(R.id.left_drawer).findViewWithTag(a.getString(entry));
        option.performClick();
        idle();
    }

    /** Opens the activation link, names the identity, saves and confirms: returns the OTP screen. */
    private Activity activateByLink(IdentityServer.IssuedIdentity issued, String name) throws Exception {
        Activity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.activationLink(issued))));
        Activity online = next(link);
        assertEquals(OnlineActivation.class, online.getClass());
        settle(() -> "Stand-in Server".equals(text(online, R.id.name)));
        // The serial is shown with a '-' after its fifth character, for example "12345-67890".
        assertEquals(issued.serialNumber.substring(0, 5) + "-" + issued.serialNumber.substring(5), text(online, R.id.sernum));
        type(online, R.id.name, name);
        menu(online, R.id.menu_save);
        settle(() -> dialog() != null && message(dialog()).contains(name));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        return next(online);
    }

    /** A camera preview frame (NV21) showing the QR code of the text in its middle. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The QR side is a third of the shorter edge; for a 640x480 preview, side is 160, and x0 =
        // 240, y0 = 160 centre it.
        int side = Math.min(width, height) / 3;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size Y plane followed by half as many chroma bytes, so width*height*3/2
        // bytes in all.
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, (byte) 255);
        int x0 = (width - side) / 2, y0 = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only the Y plane is drawn: dark modules become 0 and light ones 255, on the
                // all-255 background.
                yuv[(y0 + y) * width + x0 + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        return yuv;
    }

    /**
     * Depth-first in child order; returns the first view of the type, or null if there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not at its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts the activity that the intent resolves to (as the manifest joins them) and shows it. */
    private Activity open(Intent intent) throws Exception {
        // Resolves the way the system would, through the manifest's intent filters, so implicit
        // intents such as links and the launcher reach their declared screen.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing handles " + intent, target);
        ActivityInfo info = target.activityInfo;
        intent.setClassName(info.packageName, info.name);
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        // Recorded before setup, so tearDown also closes a screen whose setup threw.
        opened.add(c);
        Activity a = c.setup().visible().get();
        idle();
        return a;
    }

    /** Waits for background work and opens the screen the activity starts next. */
    private Activity next(Activity from) throws Exception {
        // Checks both the activity and the application, because some screens start the next one
        // through the application context.
        settle(() -> shadowOf(from).peekNextStartedActivity() != null
                     || shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each started screen is opened only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no screen opened from " + from.getClass().getSimpleName()
                      + (dialog() == null ? "" : "; dialog: " + message(dialog())), next);
        return open(next);
    }

    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        // Focus moves first so that the previous field's focus-change check runs, as it does when
        // a user moves between fields.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private static void typeCode(Activity a, String serial, String code) {
        // The serial is split after its fifth character; the 16-character code is typed in four
        // groups of four.
        type(a, R.id.sernum1, serial.substring(0, 5));
        type(a, R.id.sernum2, serial.substring(5));
        int[] ids = { R.id.actcode1, R.id.actcode2, R.id.actcode3, R.id.actcode4 };
        for (int i = 0; i < 4; i++) {
            type(a, ids[i], code.substring(4 * i, 4 * i + 4));
        }
    }

    /** Drops the screens started so far (those opened above may ask for the PIN on resume). */
    private void drain() {
        // Each call consumes one started intent; idle() lets the screens post what they still have
        // queued before the next check.
        while (shadowOf(app).getNextStartedActivity() != null) {
            idle();
        }
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void press(Dialog d, int which) {
        // Screens use both the platform and the support AlertDialog; each has its own button
        // lookup.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        idle();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a condition such as dialog() == null can detect
        // that it closed.
        return d != null && d.isShowing() ? d : null;
    }

    private static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // With no message view, the dialog's toString is returned, so the assertion shows a value
        // instead of failing on null.
        return t == null ? String.valueOf(d) : t.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    private static void settle(BooleanSupplier done) throws Exception {
        // At most 400 rounds with 25 ms sleeps, about 10 s in all; on timeout it returns silently
        // and the caller's next assertion reports the failure.
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
    }
}

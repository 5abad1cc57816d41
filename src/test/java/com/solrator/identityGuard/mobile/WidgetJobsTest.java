/*
 * Drives the OTP home-screen widget end to end under Robolectric. A widget is created through the
 * shadow AppWidgetManager, and its configure activity is opened so the row labelled Work can be
 * picked. After that, each refresh is forced by firing the next alarm held by the shadow
 * AlarmManager and reading the otp TextView back. The single test first checks the code against
 * the identity server for the enrolled Work identity. It then checks that the same widget switches
 * to the PIN-required message once the idle manager demands a PIN, and to the deleted message once
 * the identity is marked deleted.
 */
package com.solrator.identityGuard.mobile;

import static com.solrator.identityGuard.mobile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.identityserver.IdentityServer;

/** The home-screen OTP widget: configured, shown, refreshed by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Shared by the helper and the test; all three are bound in twoIdentities before each test
     * runs.
     */
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void twoIdentities() {
        freshInstall();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Makes Robolectric rebuild the widget view from each update's RemoteViews, so getViewFor
        // returns only what the latest refresh drew, never stale text from an earlier one.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** The alarm goes off: the provider refreshes the widget; returns its OTP text. */
    private String alarm(int widgetId) throws Exception {
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull("no widget alarm", next);
        // The alarm must fire on a whole multiple of the refresh interval, so refreshes land on
        // interval boundaries rather than at an offset from when the widget was set up.
        assertEquals(0, next.getTriggerAtMs() % OtpWidgetAlarm.INTERVAL_MILLIS);
        // Sending the alarm's PendingIntent is what triggers the provider's refresh; the view is
        // read only after idle() returns.
        next.operation.send();
        idle();
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.otp)).getText().toString();
    }

    @Test
    public void widgetShowsTheChosenIdentitysOtpAndFollowsItsState() throws Exception {
        IdentityServer server = IdentityServer.start(0);
        IdentityServer.IssuedIdentity work;
        try {
            work = LockJobsTest.enrolledWithPin(server);
        } finally {
            server.stop();
        }
        // A second identity, saved alongside Work, gives the configure list more than one row, so
        // the widget only shows Work if the pick below really selected it.
        Identities.getInstance().add(TokenIdentity.create("Home", "dev", "1234567897", "1234567890123460",
                null, null, new MobileSecurityPolicy()));
        Identities.getInstance().save();
        // PIN entry is switched off here so the first refresh shows a code; it is switched back on
        // further down to get the PIN message.
        IdleManager.getInstance(app).setRequiresPINEntry(false);
        IdleManager.getInstance(app).activity();

        int id = widgets.createWidget(OtpWidgetProvider.class, R.layout.otpwidget);
        Activity configure = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = ((android.app.ListActivity) configure).getListView();
        // Only rows already laid out as ListView children are searched; if no row reads Work,
        // nothing is clicked and the preference check below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.idlabel)).getText().toString().equals("Work")) {
                row.findViewById(R.id.idselect).performClick();
            }
        }
        configure.findViewById(R.id.submitbutton).performClick();
        assertEquals(Activity.RESULT_OK, result(configure));
        // The choice is kept in the default SharedPreferences under "idName" plus the widget id,
        // e.g. "idName7" for widget 7.
        assertEquals("Work", PreferenceManager.getDefaultSharedPreferences(app).getString("idName" + id, null));

        // The time is taken before the alarm fires, and codes for both that time and the current
        // time are accepted, so a time-step boundary crossed during the refresh does not fail the
        // test.
        long before = System.currentTimeMillis();
        String otp = alarm(id);
        assertTrue(otp, otp.equals(server.otp(work.serialNumber, before))
                || otp.equals(server.otp(work.serialNumber, System.currentTimeMillis())));
        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.widget_securitycode_title, "Work"),
                ((TextView) view.findViewById(R.id.securitycode_title_widget)).getText().toString());
        int secondsLeft = Integer.parseInt(((TextView) view.findViewById(R.id.timer)).getText().toString());
        // The countdown text must be a whole number from 5 to 30 in steps of 5: 25 passes, while 0
        // or 27 fail.
        assertTrue(secondsLeft > 0 && secondsLeft <= 30 && secondsLeft % 5 == 0);

        IdleManager.getInstance(app).setRequiresPINEntry(true);
        assertEquals(app.getString(R.string.pinrequired), alarm(id));

        // The identity is only flagged in the shared Identities instance, without a save, before
        // the next refresh is expected to show identity_deleted.
        Identities.getInstance().getByName("Work").setIsDeleted(true);
        assertEquals(app.getString(R.string.identity_deleted), alarm(id));
    }
}

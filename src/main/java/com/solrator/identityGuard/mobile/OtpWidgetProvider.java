/*
 * Draws the OTP home-screen widget. For each widget id it looks up the identity name saved by the
 * configure screen, wires a tap to open OTPResponse, and renders one of four states: a pending
 * label, a deleted-identity notice, a PIN-required notice, or the current OTP with a seconds
 * countdown. Updates come from onUpdate and from ACTION_ALARM_UPDATE broadcasts, after which the
 * shared static alarm is started again; onEnabled starts it and onDisabled stops it. updateWidgets
 * fills the per-widget instance fields in a fixed order: name, then click intent and views, then
 * rendering. Codes follow 30-second windows aligned to multiples of OTP_LIFETIME since the epoch.
 */
package com.solrator.identityGuard.mobile;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Home screen OTP widget
 *
 */
public class OtpWidgetProvider extends AppWidgetProvider {

    public static final String LOG_COMPONENT = OtpWidgetProvider.class.getName();
    /**
     * Action of the alarm broadcasts that onReceive turns into a refresh of every widget.
     */
    protected static final String ACTION_ALARM_UPDATE = "APPWIDGET_ALARM_UPDATE";

    // 30 seconds
    private final static int OTP_LIFETIME = 30000;
    /**
     * Window length in seconds, 30000 / 1000 = 30, shown when a fresh window starts.
     */
    private final static int OTP_LIFETIME_SEC = (OTP_LIFETIME / 1000);
    /**
     * Title shown while no identity can be resolved for the widget.
     */
    private static final String NAME_PENDING = "---";

    /**
     * One alarm for the whole process, created lazily by ensureAlarm and shared by every provider
     * instance.
     */
    private static OtpWidgetAlarm alarm = null;

    /**
     * The timer turns red at or below this many seconds
     */
    private final static int OTP_CRITICAL_SEC = 10;

    /**
     * What is shown when we fail to generate the OTP for any reason
     */
    private final static String OTP_ZERO = "000000";

    /**
     * Context of the current callback; it must be set before updateWidgets runs.
     */
    private Context mContext;

    private AppWidgetManager mAppWidgetManager;
    private RemoteViews mRemoteViews;
    private String mName;
    private TokenIdentity mIdentity;
    /**
     * End time, in ms, of the current OTP window; generateAndDisplayOTP sets it and the countdown
     * in performUpdate reads it.
     */
    private long mRolloverTime;

    /**
     * Creates the alarm with the first context seen and returns the same instance afterwards.
     */
    private static OtpWidgetAlarm ensureAlarm(Context context) {
        if (alarm == null) {
            alarm = new OtpWidgetAlarm(context);
        }

        return (alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions are handled only by the base class.
        if (intent.getAction().equals(ACTION_ALARM_UPDATE)) {
            mContext = context;
            if (mAppWidgetManager == null) {
                mAppWidgetManager = AppWidgetManager.getInstance(mContext);
            }
            ComponentName componentName = new ComponentName(mContext, OtpWidgetProvider.class);
            // Ids of all widgets belonging to this provider, so one alarm tick refreshes them all.
            int widgetIds[] = mAppWidgetManager.getAppWidgetIds(componentName);
            updateWidgets(widgetIds);
            ensureAlarm(mContext).startAlarm();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        mAppWidgetManager = appWidgetManager;
        mContext = context;
        updateWidgets(appWidgetIds);
        ensureAlarm(context).startAlarm();
    }

    // Updates all the widgets provided
    private void updateWidgets(int[] widgetIds) {
        for (int widgetId : widgetIds) {
            // Order matters: setOnClickPendingIntent needs mName, and performUpdate needs both
            // mName and the mRemoteViews that setOnClickPendingIntent creates.
            getIdNameFromPreferences(widgetId);
            setOnClickPendingIntent(widgetId);
            performUpdate(widgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogDelegate.logDebug(getClass().getName(), "Enabling widget...");
        ensureAlarm(context).startAlarm();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogDelegate.logDebug(getClass().getName(), "Disabling widget...");
        ensureAlarm(context).stopAlarm();
    }

    private void setOnClickPendingIntent(int widgetId) {
        Intent otpIntent = new Intent();

        otpIntent.setClass(mContext, OTPResponse.class);
        otpIntent.putExtra("idname", mName);
        otpIntent.putExtra("forceExit", false);

        // Pending intent that opens the OTP screen for this identity
        PendingIntent configPendingIntent = PendingIntent.getActivity(mContext, widgetId, otpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
        // Wire the widget click to the pending intent
        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.otpwidget);
        // Fresh views are built on every update, and performUpdate fills them in.
        mRemoteViews.setOnClickPendingIntent(R.id.widget_container, configPendingIntent);
    }

    private void performUpdate(int widgetId) {
        // Pending means no name was saved. With exactly one identity, that identity is used
        // anyway.
        boolean pending = ((mName == null) || mName.isEmpty());
        if (pending) {
            mRemoteViews.setTextViewText(R.id.securitycode_title_widget,  mContext.getResources().getString(R.string.securitycode));
            if (Identities.getInstance().size() == 1)  {
                mIdentity = Identities.getInstance().iterator().next();
                pending = false;
            }
        } else {

            String name = mName;

            // Long names are cut for the title, so "Engineering" becomes "Enginee...".
            if (name.length() > 7) {
                name = name.substring(0, 7) + "...";
            }

            mRemoteViews.setTextViewText(R.id.securitycode_title_widget,
                mContext.getResources().getString(R.string.widget_securitycode_title, name));
            // getByName can yield null, which is shown as a deleted identity below.
            mIdentity = Identities.getInstance().getByName(mName);
        }

        if (pending) {
            // Pending only remains true when the name is empty and the count of identities is not
            // exactly one.
            mRemoteViews.setTextViewText(R.id.securitycode_title_widget, NAME_PENDING);
            // Temporary while initializing
            mRemoteViews.setTextViewText(R.id.otp, mContext.getResources().getString(R.string.loading, ""));
            
        } else if (mIdentity == null || mIdentity.getIsDeleted()) {
            // Show a label indicating that the identity no longer exists.
            mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.otpwidget_deleted);
            // Switches to the deleted layout and puts the notice in its otp view.
            mRemoteViews.setTextViewText(R.id.otp, mContext.getString(R.string.identity_deleted));

        } else {
            // If there is PIN access - just display the label and open the UI.
	        if (IdleManager.getInstance(mContext).needsPINEntry()) {
	            // While a PIN is required, no code is generated and the widget opens the PIN flow
	            // instead.
	            pinRequired(widgetId);
    
	        } else {
	            
	            // Generate a new OTP if enough time has passed
	            generateAndDisplayOTP(false);
	            
	            // Seconds left, rounded up to a multiple of five
	            long secsLeft = ((mRolloverTime - System.currentTimeMillis()+OTP_LIFETIME/6-1)/(OTP_LIFETIME/6)*(OTP_LIFETIME/6))/1000;
	            
	            // OTP_LIFETIME/6 is 5000 ms, so the remaining time is rounded up to a multiple of
	            // 5 s. With 12,300 ms left, (12300+4999)/5000 = 3, and 3*5000/1000 = 15. With 0 ms
	            // left, the result is 0, so a new window is forced and the timer shows 30.
	            if (secsLeft < 1) {
	                secsLeft = OTP_LIFETIME_SEC;
	                // Forcing stores the current window start as the identity's last time, even
	                // when less than a full window has passed.
	                generateAndDisplayOTP(true);
	            }
	            // At or below OTP_CRITICAL_SEC (10) the timer is red; otherwise it uses a light
	            // colour.
	            setTimerTextColor(secsLeft);
	            
	            mRemoteViews.setTextViewText(R.id.timer, String.valueOf(secsLeft));
	        }
        }

        // Push the update to the widget
        mAppWidgetManager.updateAppWidget(widgetId, mRemoteViews);
    }

    @SuppressLint("InlinedApi")
    private void setTimerTextColor(long secsLeft) {
        if (secsLeft <= OTP_CRITICAL_SEC) {
            // The holo and primary text colours are only used from Ice Cream Sandwich on; older
            // versions get raw ARGB values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mRemoteViews.setTextColor(R.id.timer, mContext.getResources().getColor(android.R.color.holo_red_dark));
            else
                mRemoteViews.setTextColor(R.id.timer, 0xffff0000);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mRemoteViews.setTextColor(R.id.timer, mContext.getResources().getColor(android.R.color.primary_text_dark));
            else
                mRemoteViews.setTextColor(R.id.timer, 0xffffffff);
        }
    }
    
    private long timeFloor(long time)
    {
        // Integer division drops the part of the window already passed: 65,432 ms becomes 60,000.
        return ((time/OTP_LIFETIME)*OTP_LIFETIME);
    }
    
    private long timeNextBoundary(long time)
    {
        // Start of the next window: 65,432 ms gives 90,000.
        return (timeFloor(time) + OTP_LIFETIME);
    }
    
    private void generateAndDisplayOTP(boolean force)
    {
        // Start of the window that contains the current time.
        long now = timeFloor(System.currentTimeMillis());
        long lastTime = mIdentity.getLastTime();
        long timeDiff = now - lastTime;
        
        // The stored time advances when a full window has passed, when the clock went backwards,
        // or when forced. With a last time of 60,000 and now at 90,000, the difference of 30,000
        // triggers the update.
        if (timeDiff >= OTP_LIFETIME || timeDiff < 0 || force) {
            mIdentity.setLastTime(now);
        }
        
        // The rollover is always one window after the current window start, whether or not the
        // stored time changed.
        mRolloverTime = timeNextBoundary(now);
        
        String currentOTP;
        
        try {
            currentOTP = mIdentity.getBaseIdentity().getOTP();
        } catch (IdentityGuardMobileException e) {
            LogDelegate.logError(LOG_COMPONENT, "Could not generate OTP", e);
            // On a generation failure the widget shows OTP_ZERO instead of leaving the old code.
            currentOTP = OTP_ZERO;
        }
        mRemoteViews.setTextViewText(R.id.otp, currentOTP);
    }

    private void pinRequired(int widgetId) {
        Intent otpIntent = new Intent();
        otpIntent.setClass(mContext, OTPResponse.class);
        otpIntent.putExtra("idname", mName);
        // Uses the same request code as setOnClickPendingIntent, so FLAG_UPDATE_CURRENT replaces
        // that PendingIntent's extras, here without forceExit.
        PendingIntent configPendingIntent = PendingIntent.getActivity(mContext, widgetId, otpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String pinRequired = mContext.getResources().getString(R.string.pinrequired);

        // Reuses the deleted layout to show the PIN-required text with its own click target.
        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.otpwidget_deleted);
        mRemoteViews.setOnClickPendingIntent(R.id.widget_container, configPendingIntent);
        mRemoteViews.setTextViewText(R.id.otp, pinRequired);

    }

    private void getIdNameFromPreferences(int id) {
        final String WIDGET_KEY = "idName";
        // Tries the per-widget key first, then falls back to the plain "idName" key; both default
        // to an empty string.
        mName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("idName" + id, "");
        if (mName == null || mName.isEmpty()) {
            mName = PreferenceManager.getDefaultSharedPreferences(mContext).getString(WIDGET_KEY, "");
        }
    }
}

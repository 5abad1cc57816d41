/*
 * Runs at process start to set up shared services before any screen opens: platform scheme and
 * version, logging from the stored preference, storage, push registration, a crash handler, dialog
 * text resources and the face recognition license. The license step catches and logs its own
 * failure, so startup continues without it. Last, device and version details are logged, and the
 * stored face status and attempt count are reset, so each launch starts face recognition from a
 * clean state.
 */
package com.solrator.identityGuard.mobile;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.facerecognition.zaldedorLicense.LicenseManager;
import com.solrator.identityGuard.identity.StorageManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.google.android.gcm.GCMRegistrar;

public class ApplicationController extends Application
{
    private static final String APP_SCHEME = "igmobileotp";


    @Override
    public void onCreate()
    {
        super.onCreate();

        // initialize platform
        PlatformDelegate.setApplicationScheme(APP_SCHEME);
        // getAppVersion returns null when the package lookup fails, so the platform may receive a
        // null version.
        PlatformDelegate.setApplicationVersion(getAppVersion());

        // configure the logger
        Util.configureLogger(getApplicationContext(), isLoggingEnabled());
        
        StorageManager.init(this);

         // register this android device with the GCM server
        final String regId = GCMRegistrar.getRegistrationId(this);
        // Registration is requested only when no ID is stored yet, so later launches reuse the
        // existing one.
        if (regId == null || regId.equals(""))
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

        // configure default crash handler to log the exception then call the default crash handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
        {
            // The check above keeps the handler from wrapping itself if onCreate runs again in the
            // same process. The previous default is passed in so the new handler can log and then
            // delegate to it.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, defaultHandler));
        }

        // The factory receives the application context, which lasts for the whole process rather
        // than for one screen.
        ThirdPartyTokenManagerFactory.setContext(this);

        // initialize resource IDs for localized strings
        DialogUtils.setTextResourceOk(R.string.ok);
        DialogUtils.setTextResourceNo(R.string.no);
        DialogUtils.setTextResourceYes(R.string.yes);

        DialogUtils.setTitleResourceConfirm(R.string.confirm);
        DialogUtils.setTitleResourceInfo(R.string.info);
        DialogUtils.setTitleResourceError(R.string.error);

        // face recognition license
        final String license = "<license>" +
                               " <data>" +
                               " <packageName>com.solrator.identityGuard.mobile</packageName>" +
                               " <dateEnd>2027-10-31</dateEnd>" +
                               " <licensee>Example Licensee</licensee>" +
                               " <extraData>" +
                    "YOUR_LICENSE_EXTRA_DATA" +
                    "</extraData>" +
                               " </data>" +
                               " <signature>YOUR_LICENSE_SIGNATURE</signature>" +
                               " </license>";

        // initialize face recognition with the license
        LicenseManager licenseManager = new LicenseManager();
        try
        {
            licenseManager.setLicense(getApplicationContext(), license);
        }
        catch (Exception ex)
        {
            // A rejected or unreadable license is only logged; the rest of startup still runs.
            LogDelegate.logError("App Info", "Failed face recognition license process:" + ex.getMessage());
        }

        // log system and application debug information
        logSystemDebugInfo();
        // Runs even when the license step above failed.
        initializeFaceRecognition();
    }

    private boolean isLoggingEnabled()
    {
        // The logging preference is read once, at startup, when the logger is configured.
        return PreferencesManager.getInstance(getApplicationContext()).isLoggingEnabled();
    }

    /**
     * Get the application version.
     *
     * @return The application version or null if there is an error.
     */
    private String getAppVersion()
    {
        String rv = null;

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            rv = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogDelegate.logError(getClass().getName(), "Error getting version number from package info.");
        }

        return rv;
    }

    /**
     * Log system and application debug information.
     */
    private void logSystemDebugInfo()
    {
        // application version
        LogDelegate.logInfo("App Info", "Application version:  " + com.solrator.identityGuard.identity.Util.getApplicationVersion(this));

        // entrust soft token SDK version
        LogDelegate.logInfo("App Info", "Entrust IdentityGuard Soft Token SDK Version:  " + PlatformDelegate.getFullVersion());

        // system information
        LogDelegate.logInfo("System Info", "OS API Level:  " + android.os.Build.VERSION.SDK_INT);
        LogDelegate.logInfo("System Info", "OS Version:  " + android.os.Build.VERSION.RELEASE);
        LogDelegate.logInfo("System Info", "Device Model:  " +
                                             android.os.Build.MANUFACTURER + " " +
                                             android.os.Build.MODEL +
                                             " (" + android.os.Build.PRODUCT + ")");

        // system language
        LogDelegate.logInfo("System Info", "Current language:  " +
                                             java.util.Locale.getDefault().getDisplayName(java.util.Locale.US));
    }

    /**
     * Initialize face recognition preferences and attempt count.
     */
    private void initializeFaceRecognition()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();
        // Overwrites any stored face status with an empty string, dropping a value left from the
        // previous run.
        editor.putString("pref_key_face_status", "");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so startup does not wait on storage.
        editor.apply();

        Util.clearFaceAttempts(getApplicationContext());
    }
}

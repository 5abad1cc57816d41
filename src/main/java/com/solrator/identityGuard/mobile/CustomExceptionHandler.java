package com.solrator.identityGuard.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Exception handler to log crash information and gracefully close the app.
 *
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Context m_context;
    private Thread.UncaughtExceptionHandler m_defaultHandler;

    /**
     * _defHandler is the handler that was the default before this one was installed; it receives
     * every exception after logging.
     */
    public CustomExceptionHandler(Context _context, Thread.UncaughtExceptionHandler _defHandler)
    {
        m_context = _context;
        m_defaultHandler = _defHandler;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Log the exception
        LogDelegate.logError(getAppName(), "An unexpected error occurred.", ex);

        // Call the default UncaughtExceptionHandler
        m_defaultHandler.uncaughtException(thread, ex);

        // Reached only if the default handler returns.
        thread.getThreadGroup().destroy();
    }

    /**
     * Get the application friendly name.
     * 
     * @return The application friendly name or default value.
     */
    private String getAppName()
    {
        PackageManager pm = m_context.getPackageManager();
        ApplicationInfo appInfo = null;

        try
        {
            appInfo = pm.getApplicationInfo(m_context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {}

        // The fixed name is used when the package lookup fails.
        return (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "IG Mobile OTP");
    }
}

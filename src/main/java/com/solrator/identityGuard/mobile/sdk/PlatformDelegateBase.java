/*
 * Instance-based helper that keeps an application version and a SeedGenerator. The version is
 * reported as "1.0" until one is set, and errors go to standard error with an optional stack
 * trace.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.crypto.SeedGenerator;

public class PlatformDelegateBase
{
  private String applicationVersion;
  private SeedGenerator seedGenerator;
  
  public PlatformDelegateBase()
  {
    seedGenerator = new SeedGenerator();
  }
  
  public final void addTimingSeed()
  {
    seedGenerator.addTimingSeed();
  }
  
  public String getApplicationVersion()
  {
    return applicationVersion == null ? "1.0" : applicationVersion;
  }
  
  public void logError(String tag, String message)
  {
    logError(tag, message, null);
  }
  
  public void logError(String tag, String message, Throwable tr)
  {
    // The stack trace is printed only when a throwable is passed, and there is no log-level check
    // here.
    System.err.println(tag + ": " + message);
    if (tr != null) {
      tr.printStackTrace(System.err);
    }
  }
  
  public void setApplicationVersion(String appVersion)
  {
    applicationVersion = appVersion;
  }
}

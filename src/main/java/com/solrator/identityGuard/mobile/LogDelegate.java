/*
 * Sends component-tagged messages to a single log4j logger, gated by PlatformDelegate.getLogLevel.
 * Errors need level 1 or higher, warnings 2, info 3 and debug 4. Each line reads as component + ":
 * " + message, and a null message becomes empty.
 */
package com.solrator.identityGuard.mobile;

import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

import org.apache.log4j.Logger;

/**
 * Simple LoggerDelegate.
 */
public class LogDelegate {
    private static final String LOG_NAME = "IGMobile";
    private static final Logger log = Logger.getLogger(LOG_NAME);


	public static void logError(String component, String message, Throwable t) {
    	int loglevel = PlatformDelegate.getLogLevel();

    	// Example: at level 2, errors and warnings are logged but info and debug are not.
    	if (loglevel >= 1) {
    		if (message == null) message = "";
			// A null throwable selects the overload without a stack trace.
			if (t == null) {
				log.error(component + ":  " + message);
			} else {
				log.error(component + ":  " + message, t);
			}
    	}
    }

	
	public static void logError(String component, String message) {
    	if (PlatformDelegate.getLogLevel() >= 1) {
    		// The three-argument overload repeats the level check.
    		logError(component, message, null);
    	}
	}


	
	public static void logWarning(String component, String message, Throwable t) {
    	int loglevel = PlatformDelegate.getLogLevel();

    	if (loglevel >= 2) {
    		if (message == null) message = "";
			if (t == null) {
				log.warn(component + ":  " + message);
			} else {
				log.warn(component + ":  " + message, t);
			}
    	}
    }


	
	public static void logWarning(String component, String message) {
    	if (PlatformDelegate.getLogLevel() >= 2) {
    		logWarning(component, message, null);
    	}
    }



	/**
	 * Info and debug take no throwable, so they never log a stack trace.
	 */
	public static void logInfo(String component, String message) {
    	if (PlatformDelegate.getLogLevel() >= 3) {
    		if (message == null) message = "";
			log.info(component + ":  " + message);
    	}
    }



	public static void logDebug(String component, String message) {
    	if (PlatformDelegate.getLogLevel() >= 4) {
    		if (message == null) message = "";
			log.debug(component + ":  " + message);
    	}
    }

}

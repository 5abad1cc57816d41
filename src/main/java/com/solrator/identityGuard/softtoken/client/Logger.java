package com.solrator.identityGuard.softtoken.client;

/**
 * Prints to standard output. isDebugEnabled always returns true because nothing changes the flag.
 */
public class Logger {

    // Minimal logger that writes to standard output.

    private static boolean isDebugEnabled = true;

    public static boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    public static void info(String infoLog) {
        System.out.println(infoLog);
    }

}

package com.solrator.identityGuard.mobile.sdk;

/**
 * Shell commands that the root check runs.
 */
public enum ShellCommand {
    /** Looks up the su binary on the path. */
    check_su_binary(new String[] { "/system/xbin/which", "su" });

    private final String[] command;

    ShellCommand(String[] command) {
        this.command = command;
    }

    String[] getCommand() {
        return command;
    }
}

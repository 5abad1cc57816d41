package com.solrator.identityGuard.mobile.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a shell command and returns the first line it prints.
 */
public class ShellCommandExecutor {

    /**
     * @return the first line of output, or null if the command cannot run or prints nothing
     */
    public String execute(ShellCommand command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command.getCommand());
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}

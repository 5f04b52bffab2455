/*
 * Probes whether a package is installed or a command can be started, and whether a two-argument
 * command prints output. Every failure is returned as false rather than thrown.
 */
package com.example.sgf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShellUtils {
    static final String TAG = "ShellUtils";
    private static final boolean DEBUG = false;

    /** Returns true if the command can be started; otherwise whether the package is installed. */
    public static boolean isPackageOrCommandAvailable(
            String packageName, String commandName) {

        // Starts as true, so a command that starts gives true whatever the package lookup found.
        boolean available = true;
        boolean packageFound = false;

        try {
            MainActivity.getInstance()
                    .getPackageManager()
                    .getApplicationInfo(packageName, 0);
            packageFound = true;
        } catch (Exception e) {
            // Package not installed.
        }

        try {
            // The process is destroyed at once; only whether exec throws matters.
            Runtime.getRuntime().exec(commandName).destroy();
        } catch (Exception e) {
            available = packageFound;
        }

        return available;
    }

    /** Runs the command and returns whether it printed a line of output. */
    public static boolean runCommandHasOutput(String program, String argument) {
        Process process;

        try {
            String[] command = new String[]{program, argument};
            process = Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            return false;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            // Only the first line is read; no output or a read error gives false, and the process
            // is always destroyed afterwards.
            return reader.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            process.destroy();
        }
    }
}

/*
 * Scans /proc for a process whose command line includes DATA.fn after its program name, and gives
 * the first such process id.
 */
package com.android.bash;

import java.io.File;
import java.util.Arrays;

public class PID {

    // The process id of the shell that runs the user's script (DATA.fn), "" when none runs.
    public static String pid() {
        String[] pids = new File("/proc").list();
        if (pids == null) return "";
        for (String pid : pids) {
            // Skips /proc entries that are not process ids.
            if (!pid.matches("\\d+")) continue;
            // cmdline separates arguments with NUL; an unreadable file gives "", which splits into
            // one empty entry, so subList(1, 1) is empty and nothing matches.
            String[] args = IO.read("/proc/" + pid + "/cmdline").split("\0");
            if (Arrays.asList(args).subList(1, args.length).contains(DATA.fn)) return pid;
        }
        return "";
    }
}

package com.android.bash;

/**
 * The app's paths and the running flag, shared by MainActivity and its helpers.
 */
public class DATA {

    static String data, apk, script, def, fn, dir, shell;
    /**
     * True while a script runs.
     */
    static boolean run;
}

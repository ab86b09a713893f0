/*
 * Static paths and a running flag, shared by every class in the package.
 */
package com.android.bash;

public class DATA {

    static String data, apk, script, def, fn, dir, shell;
    static boolean run; // true while a script runs
}

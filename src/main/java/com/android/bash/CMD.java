/*
 * Builds shell text from DATA paths: a recursive chmod of the bin folder, and PATH and APK exports
 * that put bin ahead of the existing PATH.
 */
package com.android.bash;

public class CMD {

    // Run once after the first unpacking.
    public static String init() {
        return "chmod -R 755 " + DATA.data + "/bin";
    }

    // The lines tmp/script starts with.
    public static String path() {
        return "export PATH=" + DATA.data + "/bin:$PATH\n"
                + "export APK=" + DATA.apk + "\n";
    }
}

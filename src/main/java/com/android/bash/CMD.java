package com.android.bash;

/**
 * Shell commands that MainActivity runs or writes into tmp/script.
 */
public class CMD {

    /**
     * Run once after the first unpacking: makes everything under files/bin runnable.
     */
    public static String init() {
        return "chmod -R 755 " + DATA.data + "/bin";
    }

    /**
     * The lines tmp/script starts with: files/bin first on PATH, and APK naming the app's package file.
     */
    public static String path() {
        return "export PATH=" + DATA.data + "/bin:$PATH\n"
                + "export APK=" + DATA.apk + "\n";
    }
}

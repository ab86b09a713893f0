/*
 * File and shell helpers that never throw to the caller: read gives the whole file as UTF-8 text
 * or "" on any failure, write replaces a file's content, sh runs a command through sh -c and
 * blocks until it exits, and copy streams bytes in 8 KB chunks for read and for UNZIP.
 */
package com.android.bash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {

    // The file's whole text, "" when it is missing.
    public static String read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void write(String path, String text) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // Failures only print a stack trace, so the caller cannot tell that the file was not
            // written.
            e.printStackTrace();
        }
    }

    public static void delete(String path) {
        new File(path).delete();
    }

    // Runs the command with sh -c and waits for it to end.
    public static void sh(String command) {
        try {
            Runtime.getRuntime().exec(new String[]{"sh", "-c", command}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        // Stops when read returns -1; neither stream is closed here, because the caller owns both.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}

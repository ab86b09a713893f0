/*
 * Runs DATA.script with sh in DATA.dir on its own thread. The constructor starts the process and
 * sets DATA.run. run() forwards the process's standard output, decoded as UTF-8 in pieces of up to
 * 4096 chars, to the activity's handler as message 0. exec writes a line to the script's standard
 * input.
 */
package com.android.bash;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class RUN extends Thread {

    private final MainActivity activity;
    private Process process;

    public RUN(MainActivity activity) {
        this.activity = activity;
        try {
            // If exec fails, process stays null and DATA.run is not set; run() then fails on
            // getInputStream, and that failure is only logged.
            process = Runtime.getRuntime().exec(new String[]{"sh", DATA.script}, null, new File(DATA.dir));
            DATA.run = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        char[] buffer = new char[4096];
        try (Reader out = new InputStreamReader(process.getInputStream(), "UTF-8")) {
            for (int read; (read = out.read(buffer)) != -1; ) {
                activity.handler.obtainMessage(0, new String(buffer, 0, read)).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Comes after the last piece; leaves a newer script's flag alone.
        activity.handler.post(() -> {
            if (activity.run == this) DATA.run = false;
        });
    }

    public void exec(String cmd) {
        try {
            OutputStream in = process.getOutputStream();
            // The newline ends the line, so a read in the script returns it; flush sends it
            // through at once.
            in.write((cmd + "\n").getBytes("UTF-8"));
            in.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.android.bash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start command: starts MainActivity as Android does, on Robolectric (the Android host here), and drives it
 * from standard input. A line with text is typed at the end of the editor, an empty line presses Back. What the
 * editor shows is printed each time it changes: the new part when text was added at the end, else all of it
 * under a line "----".
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        static final String END = new String("end of input");
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        MainActivity activity;
        String shown = "";

        @Test
        public void session() throws Exception {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // This machine has no /system/bin/sh, the shell that init() falls back to.
            if (!new File(DATA.shell).exists()) DATA.shell = "sh";
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
            for (String line; (line = lines.poll(20, TimeUnit.MILLISECONDS)) != END; show()) {
                if (line == null) continue;
                if (line.isEmpty()) activity.onBackPressed();
                else activity.editText.append(line + "\n");
            }
            long end = System.currentTimeMillis() + 5000;
            while (DATA.run && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                show();
            }
            if (DATA.run) {
                activity.onBackPressed();
                activity.onBackPressed();
            }
            show();
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }

        void show() {
            shadowOf(Looper.getMainLooper()).idle();
            String text = activity.editText.getText().toString();
            if (text.equals(shown)) return;
            if (text.startsWith(shown)) System.out.print(text.substring(shown.length()));
            else System.out.print((shown.endsWith("\n") ? "" : "\n") + "----\n" + text);
            System.out.flush();
            shown = text;
        }
    }
}

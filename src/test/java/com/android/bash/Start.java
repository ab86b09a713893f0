/*
 * Command-line entry point that runs MainActivity under Robolectric as a one-test JUnit session
 * fed from standard input. A reader thread queues the input lines. The test thread appends each
 * non-empty line to the editor, treats an empty line as a back press, and after each step prints
 * what changed in the editor. At the end of input it waits for a running script, then stops it
 * with a double press.
 */
package com.android.bash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start command: MainActivity on Robolectric, driven from standard input (see README.md).
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when the session test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        /**
         * new String makes a distinct object, so the != check in the loop matches only this marker
         * and never an input line with the same text.
         */
        static final String END = new String("end of input");
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        MainActivity activity;
        String shown = "";

        @Test
        public void session() throws Exception {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            if (!new File(DATA.shell).exists()) DATA.shell = "sh";
            new Thread(this::read).start();
            // poll gives null after 20 ms without input, so show() still runs and script output
            // keeps printing while no input arrives.
            for (String line; (line = lines.poll(20, TimeUnit.MILLISECONDS)) != END; show()) {
                if (line == null) continue;
                if (line.isEmpty()) activity.onBackPressed();
                else activity.editText.append(line + "\n");
            }
            // Gives a running script up to 250 rounds of 20 ms, about five seconds, to end on its
            // own.
            for (int i = 0; i < 250 && DATA.run; i++) {
                Thread.sleep(20);
                show();
            }
            if (DATA.run) {
                // Two presses in a row count as a double press, which stops the script.
                activity.onBackPressed();
                activity.onBackPressed();
            }
            show();
        }

        void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Queued even after a read error, so the session loop always ends.
            lines.add(END);
        }

        /**
         * Prints the editor's text when it changed: the new part when text was added at the end, else all of it.
         */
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

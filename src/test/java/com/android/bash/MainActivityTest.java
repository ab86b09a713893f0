/*
 * Robolectric tests that drive MainActivity through its EditText and onBackPressed. Starting
 * unpacks the data and opens a script. A back press saves and runs the text, later presses send
 * the last line to the script or show the script again, and two quick presses stop it. Output
 * messages are placed in the editor by fixed rules. The helpers pump the main looper so that
 * handler messages posted from the RUN thread get applied, and they wait up to about ten seconds
 * for a condition to hold.
 */
package com.android.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void start() {
        // DATA is static and outlives each test, so the flag left by an earlier run is reset
        // before the activity is built.
        DATA.run = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Falls back to plain sh when the configured shell path does not exist on the test
        // machine.
        if (!new File(DATA.shell).exists()) DATA.shell = "sh";
    }

    String text() {
        return activity.editText.getText().toString();
    }

    void back() {
        // Zeroing last keeps this press from counting as the second half of a double press, which
        // would stop the script (see doubleBackStopsTheScriptAndShowsIt).
        activity.last = 0;
        activity.onBackPressed();
    }

    void type(String line) {
        activity.editText.append(line + "\n");
        back();
    }

    void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms plus a looper flush, about ten seconds, before the final
        // assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    void run(String script, String shows) throws InterruptedException {
        activity.editText.setText(script);
        back();
        until(() -> text().contains(shows));
    }

    @Test
    public void firstStartUnpacksDataAndOpensTestScript() {
        for (String dir : new String[]{"bin", "home", "tmp"}) assertTrue(new File(DATA.data, dir).isDirectory());
        // The archive is removed once it has been unpacked.
        assertFalse(new File(DATA.data, "data.zip").exists());
        assertEquals(DATA.data + "/home/test.sh", DATA.fn);
        assertEquals("", text());
    }

    @Test
    public void startOpensScriptNamedInDefault() {
        IO.write(DATA.data + "/home/saved.sh", "echo saved\n");
        // DATA.def holds the path of the script to open, and start() builds a new activity that
        // reads it.
        IO.write(DATA.def, DATA.data + "/home/saved.sh");
        start();
        assertEquals("echo saved\n", text());
    }

    @Test
    public void clickOnFrameHidesKeyboard() {
        shadowOf(activity).setCurrentFocus(activity.editText);
        activity.setKeyboardVisibility(true);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity.scrollView.performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void backRunsSavedScriptWithItsErrorsThenShowsItAgain() throws InterruptedException {
        String script = "echo one\necho two\nls /no-such-dir\n";
        // The ls error text reaches the editor, so the script's error output is shown along with
        // its normal output.
        run(script, "no-such-dir");
        until(() -> !DATA.run);
        assertTrue(text().startsWith("one\ntwo\n"));
        assertEquals(script, IO.read(DATA.data + "/home/test.sh"));
        // Running the script also records its path in DATA.def.
        assertEquals(DATA.fn, IO.read(DATA.def));
        // After the script ends, one press shows the script again and the next press runs it
        // again.
        back();
        assertEquals(script, text());
        back();
        until(() -> text().startsWith("one\n"));
    }

    @Test
    public void backSendsTheLastLineToTheScript() throws InterruptedException {
        run("echo ready\nread a\necho got $a\n", "ready\n");
        // Typing clear empties the editor and is not taken by the waiting read, because the script
        // later echoes got hi.
        type("clear");
        assertEquals("", text());
        back();
        back();
        type("hi");
        until(() -> !DATA.run);
        // read takes the line hi, so the script ends right after echoing got hi.
        assertEquals("\n\nhi\n\ngot hi\n", text());
    }

    @Test
    public void doubleBackStopsTheScriptAndShowsIt() throws InterruptedException {
        String script = "while true; do echo tick; sleep 0.1; done\n";
        run(script, "tick");
        // The looping shell is found by its script argument, so its end can be checked later
        // through /proc.
        String pid = PID.pid();
        assertFalse(pid.isEmpty());
        back();
        // Because last is not reset, this press follows the first one quickly and counts as a
        // double press.
        activity.onBackPressed();
        assertEquals(script, text());
        // Waits both for the process to disappear from /proc and for the reader thread to end.
        until(() -> !new File("/proc/" + pid).exists() && !activity.run.isAlive());
        assertEquals(script, text());
    }

    @Test
    public void outputRules() {
        // show() ignores output unless DATA.run is true, as the last step checks.
        DATA.run = true;
        show("old\n");
        // The ESC [H ESC [J sequence (cursor home, then erase screen) drops everything shown
        // before it.
        show("\u001b[H\u001b[Jnew\n");
        assertEquals("new\n", text());
        show("clear");
        assertEquals("", text());
        // 1501 single characters are appended as usual; the 1502nd empties the editor instead of
        // being added, so the text never grows past 1501 characters.
        for (int i = 0; i <= 1500; i++) show("x");
        assertEquals(1501, text().length());
        show("x");
        assertEquals("", text());
        show("end");
        // After output, the cursor sits at the end of the text.
        assertEquals(3, activity.editText.getSelectionStart());
        DATA.run = false;
        show("after stop");
        assertEquals("end", text());
    }

    /**
     * Sends output the way the RUN thread does, as message 0, then flushes the looper so it is
     * applied at once.
     */
    void show(String output) {
        activity.handler.obtainMessage(0, output).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Provides a one-screen script editor and runner: a single oversized EditText inside a ScrollView
 * shows either the current script or its live output. init() fills the shared DATA paths, loads
 * the last-used script and, on first start, unpacks a bundled archive. The back button drives
 * everything: run() saves the editor text, writes a launcher line and starts a RUN thread, later
 * presses send the editor's last line to that RUN, and a quick double press kills the process and
 * shows the script again. handleMessage appends String messages posted to handler only while
 * DATA.run is true.
 */
package com.android.bash;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Built in the field initializer with this activity, so handleMessage can reach editText and
     * clear() on the UI thread's looper.
     */
    public Handler handler = new OutputHandler(this);


    RUN run;
    String program;
    EditText editText;
    /**
     * Counts appended output chunks since the last clear; clear() and init() reset it, and the
     * handler clears the screen once it passes 1500.
     */
    static int count;
    ScrollView scrollView;
    /**
     * False while the editor shows the script; every run() call flips it, so calls alternate
     * between starting the script and restoring its text.
     */
    boolean toggled;
    /**
     * Times in milliseconds of the current and previous back presses, compared in onBackPressed.
     */
    long last, now;
    boolean keyboard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        scrollView = new ScrollView(this);

        editText = new EditText(this);
        editText.setGravity(Gravity.LEFT | Gravity.TOP);
        // Making the editor twice the display width and a hundred times its height gives the
        // ScrollView room to scroll over long output.
        editText.setWidth(this.getWindowManager().getDefaultDisplay().getWidth() * 2);
        editText.setHeight(this.getWindowManager().getDefaultDisplay().getHeight() * 100);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);
        editText.setTextSize(18);
        editText.setTypeface(Typeface.DEFAULT_BOLD);
        editText.setPadding(10, 10, 10, 10);

        RelativeLayout relativeLayout = new RelativeLayout(this);

        scrollView.setPadding(10, 10, 10, 10);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Must come before setContentView, since Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        scrollView.addView(editText);
        scrollView.setOnClickListener(this);
        relativeLayout.addView(scrollView, layoutParams);
        setContentView(relativeLayout);
        // Runs last because it writes the loaded script into editText.
        init();
    }

    @Override
    public void onClick(View view) {
        hideKeyboard(this);
    }

    public void setKeyboardVisibility(boolean isVisible) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (isVisible) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        else {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    public void init() {
        permission();
        DATA.data = getFilesDir().getAbsolutePath();
        DATA.apk = getPackageResourcePath();
        DATA.script = DATA.data + "/tmp/script";
        DATA.def = DATA.data + "/tmp/default";
        // Reads the path of the last-run script that run() saved; an empty result falls back to
        // home/test.sh, e.g. data "/x/files" gives fn "/x/files/home/test.sh" and dir
        // "/x/files/home".
        DATA.fn = IO.read(DATA.def);
        if (DATA.fn.isEmpty()) {
            DATA.fn = DATA.data + "/home/test.sh";
        }
        DATA.dir = new File(DATA.fn).getParent();
        DATA.shell = DATA.data + "/bin/sh";
        // Falls back to the system shell when the bundled one is absent, which is the case on a
        // first start because the archive is unpacked further down.
        if (!new File(DATA.shell).exists()) {
            DATA.shell = "/system/bin/sh";
        }
        count = 0;
        editText.setText(IO.read(DATA.fn));
        // First start: unpack the bundled environment
        if (!new File(DATA.data + "/bin").exists() && copyFromAssets("data.zip", DATA.data + "/data.zip")) {
            // The argument array comes from splitting one string on spaces, giving
            // {"<data>/data.zip", "<data>"}.
            UNZIP.unzip((DATA.data + "/data.zip " + DATA.data).split(" "));
            IO.delete(DATA.data + "/data.zip");
            IO.sh(CMD.init());
        }

    }

    public void cursorToEnd() {
        int i = editText.getText().toString().length();
        editText.setSelection(i, i);
    }

    public void run() {
        hideKeyboard(this);
        if (!toggled) {
            program = editText.getText().toString();
            // Rewrites the script file only when the editor text differs from what is stored.
            if (program.compareTo(IO.read(DATA.fn)) != 0) {
                IO.write(DATA.fn, program);
            }
            IO.write(DATA.def, DATA.fn);
            // Merges stderr into stdout with 2>&1 so errors also reach the output view.
            IO.write(DATA.script, CMD.path() + DATA.shell + " " + DATA.fn + " 2>&1");
            // Empties the editor and count before the thread starts, so only fresh output is
            // shown.
            clear();
            run = new RUN(this);
            run.start();
        } else {
            editText.setText(IO.read(DATA.fn));
        }
        toggled = !toggled;
    }

    @Override
    public void onBackPressed() {
        // A double press within 500 ms stops the running script
        now = new Date().getTime();
        // A second press within 500 ms clears DATA.run, which sends this press down the
        // kill-and-toggle branch.
        if (now - last < 500) DATA.run = false;
        last = now;
        if (!DATA.run) {
            IO.sh("kill " + PID.pid());
            run();
        } else {
            // The split happens before the newline is appended, so cmd is the line the user just
            // typed; "clear" wipes the screen and an empty line does nothing.
            String[] s = editText.getText().toString().split("\n");
            editText.append("\n");
            String cmd = s.length == 0 ? "" : s[s.length - 1];
            if (cmd.equals("clear")) clear();
            else if (cmd.isEmpty()) return;
            else {
                run.exec(cmd);
            }
        }
    }

    public void clear() {
        editText.setText("");
        count = 0;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Only a focused EditText with a window token is hidden directly; otherwise the window is
        // told to keep the keyboard hidden.
        if (view != null && view.getWindowToken() != null) {
            if (view instanceof EditText) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return;
            }
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public boolean copyFromAssets(String sourceFilePath, String destFilePath) {
        try (InputStream inputStream = getAssets().open(sourceFilePath);
             OutputStream fileOutputStream = new FileOutputStream(destFilePath)) {
            // Copies in 20500-byte chunks until read returns -1.
            byte[] buffer = new byte[20500];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    inputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    return true;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure removes the partial file and returns false, so init() skips unzipping.
            IO.delete(destFilePath);
            return false;
        }
    }

    class OutputHandler extends Handler {
        private final MainActivity activity;

        OutputHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            // Messages arriving after DATA.run is cleared are dropped without touching the view.
            if (DATA.run) {
                String output = (String) message.obj;
                if (output.equals("clear")) {
                    activity.clear();
                } else {
                    // The chunk that arrives once the count passes 1500 only clears the screen and
                    // is not appended.
                    if (count > 1500) activity.clear();
                    else {
                        // Byte values of the output, space separated, to detect the clear-screen sequence ESC[H ESC[J
                        String res = "";
                        // Each char is cast to a byte and written as a decimal, so ESC [ H becomes
                        // "27 91 72 ".
                        char[] ch = output.toCharArray();
                        for (char b : ch) {
                            res += ((byte) b + " ");
                        }
                        if (res.contains("27 91 72 27 91 74 ")) {
                            activity.clear();
                            // Drops all up to the last ESC[H ESC[J, six characters long.
                            activity.editText.append(output.substring(output.lastIndexOf("\u001b[H\u001b[J") + 6));
                        } else {
                            activity.editText.append(output);
                            count++;
                        }
                    }
                }
                // Keeps the keyboard down and the cursor at the end of the text after each update.
                hideKeyboard(activity);
                activity.cursorToEnd();
            }
        }
    }

}

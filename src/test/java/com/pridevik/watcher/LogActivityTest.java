/*
 * Tests LogActivity and ScanActivity on log files written to the app's external files directory.
 * It covers listing them as radio buttons, showing a selected file's full text, sharing it through
 * the app's content provider, deleting it, and the toasts shown when nothing is selected or the
 * file is gone. Results come from a worker thread, so each test opens the screen through open()
 * and reads the UI only after waitFor() has seen the expected state.
 */
package com.pridevik.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private File dir;
    private String mainLog;
    private String sdkLog;

    @Before
    public void setUp() {
        // The activity lists this directory, so files are written before open() for the first
        // listing to include them.
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        mainLog = "com.dorrinex.game_1.0.txt"; // <package>_<versionName>.txt
        sdkLog = "com.dorrinex.game_1.0_sdk.txt"; // one per libraryWatchers entry of Log/LoggerFilter.json
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the posted work of the screen's worker thread until the condition holds (bounded). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of a 5 ms sleep plus a main-looper idle, roughly 2 s, giving the
        // worker time while its posted UI updates run; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static LogActivity open() throws InterruptedException {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.radioGroup);
        waitFor(() -> group.getChildCount() > 0);
        return activity;
    }

    private static void select(LogActivity activity, int index) {
        ((RadioButton) ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(index)).performClick();
    }

    /**
     * Returns the activity the click started, or null when it only showed a toast.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsTheLogsAndShowsTheSelectedOne() throws Exception {
        write(mainLog, "game started\n");
        // The first line is 11 bytes and the rest 400 characters of 3 UTF-8 bytes each, 1211 bytes
        // in all. Byte 1024 falls inside a character, so the exact comparison below needs correct
        // decoding across that boundary.
        String sdkText = "sdk ready:\n" + "日志".repeat(200); // a character crosses byte 1024
        write(sdkLog, sdkText);
        LogActivity activity = open();

        assertEquals("包名:com.dorrinex.game", ((TextView) activity.findViewById(R.id.app_pkg)).getText().toString());
        assertEquals("游戏名:Game", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        RadioGroup group = activity.findViewById(R.id.radioGroup);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            entries.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        // Entries are labelled with the file names, main log first.
        assertEquals(Arrays.asList(mainLog, sdkLog), entries);

        // Index 1 selects the sdk log; ScanActivity is built from the intent the scan button
        // started, and the first child of its content view holds the text.
        select(activity, 1);
        Intent scan = click(activity, R.id.scanBtn);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> text.getText().length() > 0);
        assertEquals(sdkText, text.getText().toString());
    }

    @Test
    public void sharesThroughTheProviderThenDeletes() throws Exception {
        write(mainLog, "game started\n");
        LogActivity activity = open();
        select(activity, 0);

        // The open button starts a chooser wrapping ACTION_SEND, whose stream is a content URI
        // under the app's provider authority rather than a file path.
        Intent chooser = click(activity, R.id.openBtn);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dorrinex.game.logger", uri.getAuthority());
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) { // the provider's view of it
            assertTrue(c.moveToFirst());
            assertEquals(mainLog, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 13 bytes is the length of "game started\n" as written above.
            assertEquals(13, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Deleting removes the file from disk and shows the success toast.
        click(activity, R.id.delBtn);
        assertFalse(new File(dir, mainLog).exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSelectionAndMissingFile() throws Exception {
        // The main log is removed, so the selected entry below points to a missing file.
        new File(dir, mainLog).delete();
        LogActivity activity = open();
        // With nothing selected, each of the three buttons starts nothing and shows the same
        // prompt; reset clears the last toast so every check sees its own.
        for (int id : new int[] {R.id.scanBtn, R.id.openBtn, R.id.delBtn}) {
            ShadowToast.reset();
            assertNull(click(activity, id));
            assertEquals("请先选中文件", ShadowToast.getTextOfLatestToast());
        }

        select(activity, 0);
        // With the missing file selected, open and delete start nothing and show the not-found
        // toast.
        for (int id : new int[] {R.id.openBtn, R.id.delBtn}) {
            ShadowToast.reset();
            assertNull(click(activity, id));
            assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());
        }
        // Scan still starts ScanActivity, and that screen finishes itself during create and shows
        // the same not-found toast.
        ShadowToast.reset();
        Intent scan = click(activity, R.id.scanBtn);
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class, scan).create().get();
        assertTrue(screen.isFinishing());
        assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());
    }
}

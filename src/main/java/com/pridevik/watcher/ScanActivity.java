/*
 * Shows the full text of one log file, named by the fileName extra, in a scrollable TextView.
 * onCreate checks the intent, the name and the file, and closes the screen if any is missing. The
 * view is set at once, while the file is read on a worker thread and its text posted back to the
 * UI thread.
 */
package com.pridevik.watcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String fileName = intent.getStringExtra("fileName");
        if (TextUtils.isEmpty(fileName)) {
            finish();
            return;
        }
        // Resolves the name against the same directory LogActivity uses, so names from there
        // match.
        final File file = new File(getExternalFilesDir(null), fileName);
        if (!file.exists()) {
            Toast.makeText(getApplicationContext(), "文件不存在！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final TextView textView = new TextView(this);
        textView.setScrollContainer(true);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        textView.setMovementMethod(new ScrollingMovementMethod());
        ScanActivity activity = this;
        new Thread(() -> {
            String content = file2String(file);
            runOnUiThread(() -> {
                // Drops the text if the screen closed while the file was still being read.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                textView.setText(content);
            });
        }).start();
        // Shown before the read ends, so the view is blank until the text arrives.
        setContentView(textView);
    }

    /**
     * Loads the whole file into memory and decodes it with the platform default charset. If
     * reading fails, the exception message is returned and shown in place of the file's text.
     */
    private static String file2String(File file) {
        try {
            FileInputStream inStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int size;
            while ((size = inStream.read(buffer)) > 0) {
                result.write(buffer, 0, size);
            }
            inStream.close();
            return result.toString();
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}

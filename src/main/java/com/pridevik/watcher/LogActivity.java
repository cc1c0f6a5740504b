/*
 * Shows a screen for looking at, sharing and deleting log text files kept in the app's external
 * files directory. onCreate fills the package and app name labels, hooks up three buttons and
 * loads the candidate file names on a worker thread, then posts them back to the UI thread as
 * radio buttons. Each button reads the choice through getSelectedFile, which only looks at
 * radioGroup, so the buttons act on whatever the background load has added. File names are built
 * from the package name, the app version and optional suffixes listed in a bundled JSON asset.
 */
package com.pridevik.watcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogActivity extends Activity {
    /**
     * Holds one RadioButton per log file name; it is filled only by the background load in
     * onCreate.
     */
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        ((TextView) findViewById(R.id.app_pkg)).setText(String.format("包名:%s", getPackageName()));
        ((TextView) findViewById(R.id.app_name)).setText(String.format("游戏名:%s", getAppName(getApplicationContext())));
        this.radioGroup = findViewById(R.id.radioGroup);
        final Context applicationContext = getApplicationContext();
        // Passes only the name; the scan screen resolves the same external files directory itself.
        findViewById(R.id.scanBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fileName = LogActivity.this.getSelectedFile();
                if (fileName == null) {
                    return;
                }
                Intent intent = new Intent(LogActivity.this, ScanActivity.class);
                intent.putExtra("fileName", fileName);
                LogActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.openBtn).setOnClickListener(view -> {
            String fileName = getSelectedFile();
            if (fileName == null) {
                return;
            }
            // Null means the file is absent, which is checked before any share intent is built.
            final Uri uri = getFileUri(applicationContext, fileName);
            if (uri == null) {
                Toast.makeText(applicationContext, "文件不存在！", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setDataAndType(uri, "text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the app chosen in the chooser open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "发送给"));
        });
        findViewById(R.id.delBtn).setOnClickListener(view -> {
            String fileName = getSelectedFile();
            if (fileName == null) {
                return;
            }
            final File file = getFile(this, fileName);
            if (!file.exists()) {
                Toast.makeText(applicationContext, "文件不存在！", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean deleted = file.delete();
            Toast.makeText(applicationContext, "删除" + (deleted ? "成功！" : "失败！"), Toast.LENGTH_SHORT).show();
        });
        final Activity activity = this;
        // The asset read and JSON parse run off the UI thread; only the view changes are posted
        // back.
        new Thread(() -> {
            List<String> fileNames = loadFileNames(applicationContext);
            runOnUiThread(() -> {
                // Skips updating views if the user left the screen while names were loading.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                radioGroup.removeAllViews();
                for (String fileName : fileNames) {
                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    radioButton.setText(fileName);
                    radioButton.setTextColor(Color.BLACK);
                    radioGroup.addView(radioButton);
                }
            });
        }).start();
    }

    /**
     * Returns the trimmed label of the first checked button, or shows a toast and returns null
     * when none is checked. The cast is safe because the load in onCreate adds only RadioButtons.
     */
    private String getSelectedFile() {
        int childCount = this.radioGroup.getChildCount();
        for (int index = 0; index < childCount; index++) {
            RadioButton radioButton = (RadioButton) this.radioGroup.getChildAt(index);
            if (radioButton.isChecked()) {
                return radioButton.getText().toString().trim();
            }
        }
        Toast.makeText(getApplicationContext(), "请先选中文件", Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * The base file name is always first. With package com.x, version 1.2 and a watcher fileName
     * of net, the list is com.x_1.2.txt and com.x_1.2_net.txt. A null version turns into the text
     * null in both names.
     */
    private static List<String> loadFileNames(Context context) {
        List<String> fileNames = new ArrayList<>();
        String packageName = context.getPackageName();
        String version = getAppVersion(context);
        fileNames.add(packageName + '_' + version + ".txt");
        try {
            // The asset stream is closed by try-with-resources even if parsing fails.
            try (InputStream inStream = context.getAssets().open("Log/LoggerFilter.json")) {
                if (inStream != null) {
                    String json = inputStream2String(inStream);
                    JSONObject jsonObj = new JSONObject(json);
                    JSONArray libraryWatchers = jsonObj.optJSONArray("libraryWatchers");
                    if (libraryWatchers != null) {
                        int length = libraryWatchers.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject watcher = libraryWatchers.optJSONObject(index);
                            // Entries that are not objects, or that lack a non-empty fileName, are
                            // skipped, not treated as errors.
                            if (watcher == null) {
                                continue;
                            }
                            String fileName = watcher.optString("fileName");
                            if (TextUtils.isEmpty(fileName)) {
                                continue;
                            }
                            fileNames.add(packageName + '_' + version + '_' + fileName + ".txt");
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return fileNames;
    }

    /**
     * Builds the path only; whether the file exists is checked by the callers.
     */
    private static File getFile(Context context, String fileName) {
        return new File(context.getExternalFilesDir(null), fileName);
    }

    /**
     * Decodes as UTF-8 in 1024-char chunks. The loop ends when read returns -1 at end of stream.
     * The reader is not closed here; the caller closes the underlying stream.
     */
    private static String inputStream2String(InputStream inputStream) throws IOException {
        char[] ch = new char[1024];
        int bufferSize = ch.length;
        StringBuilder stringBuilder = new StringBuilder();
        Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        int readChars;
        while ((readChars = reader.read(ch, 0, bufferSize)) > 0) {
            stringBuilder.append(ch, 0, readChars);
        }
        return stringBuilder.toString();
    }

    private static Uri getFileUri(Context context, String fileName) {
        File file = getFile(context, fileName);
        final String packageName = context.getPackageName();
        if (!file.exists()) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SimpleFileProvider.getUriForFile(context, packageName + ".logger", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Returns null when the package lookup fails.
     */
    private static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Any failure, such as a label that is not a string resource, is caught and gives null, which
     * the label shows as null.
     */
    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

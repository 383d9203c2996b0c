package kawaii.vie;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class start extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        Uri uri = intent.getData();
        String type = intent.getType();

        File zhuDir = new File(getFilesDir(), "zhu");
        if (!zhuDir.exists()) {
            zhuDir.mkdirs();
        }

        // The literal text "null" is what gets written when no source yields a value.
        String dataUrl = "null";
        String searchUrl = "null";

        if (uri == null) {
            String[] keys = { "iyu", "text", "websearch", "plain" };

            for (String key : keys) {
                String val = queryFromIntent(key, intent);
                if (val != null) {
                    searchUrl = "viek://search/" + val;
                    if (key.equals("iyu")) {

                        searchUrl = "viek://function/马上搜索";
                    }
                    break;
                }
            }
        } else {
            dataUrl = uri.toString();
            if (uri.toString().startsWith("content://")) {
                try {
                    dataUrl = "file://" + copyToCache(uri);
                } catch (Exception e) {}
            }
        }

        try {
            // Concatenating with "" turns a null MIME type into the text "null".
            writeFile(new File(zhuDir, "yt2").getAbsolutePath(), type + "");
            writeFile(new File(zhuDir, "url2").getAbsolutePath(), uri == null ? searchUrl : dataUrl);
        } catch (Exception e) {}
        forwardToMainScreen(intent);
    }



    /**
     * Returns the text after the last slash, or the whole string when there is none. A name that
     * Latin-1 can encode has its Latin-1 bytes reread as UTF-8, so an ASCII name such as a.txt
     * comes back unchanged; any other name is returned as it is.
     */
    private String lastSegment(String path) {
        int i = path.lastIndexOf('/');
        if (i == -1)
            return path;
        String name = path.substring(i + 1);
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(name))
            return name;
        return new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private String copyToCache(Uri uri) throws IOException {
        ContentResolver resolver = getContentResolver();
        File cacheDir = new File(getFilesDir(), "缓存/外部");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Copies share one directory keyed only by the last path segment, so a second URI with the
        // same name overwrites the earlier copy.
        File outputFile = new File(cacheDir, lastSegment(uri.toString()));
        outputFile.createNewFile();

        try (InputStream input = resolver.openInputStream(uri);
             OutputStream output = new FileOutputStream(outputFile)) {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }

        }

        return outputFile.getAbsolutePath();
    }


    /**
     * Maps each lookup key to its extra name; unknown keys and any exception both yield null,
     * which the caller treats as absent.
     */
    private static String queryFromIntent(String key, Intent intent) {
        try {
            switch (key) {
                case "iyu":
                    return intent.getStringExtra("iyu");
                case "text":
                    return intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
                case "websearch":
                    return intent.getStringExtra("query");
                case "plain":
                    return intent.getStringExtra(Intent.EXTRA_TEXT);
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void forwardToMainScreen(Intent original) {
        // When m.get() returns an activity, only that activity's task is moved to the front;
        // otherwise the rebuilt intent is started. Either way this activity finishes.
        Activity currentActivity=m.get();
        Intent intent=new Intent();
        intent.setClassName("kawaii.vie","com.iapp.app.run.mian");
        intent.putExtras(original);
        intent.setDataAndType(original.getData(), original.getType());
        intent.setFlags(original.getFlags());
        intent.setAction(original.getAction());
        // Added after setFlags, which replaces the whole flag set and would otherwise drop it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (currentActivity != null) {
            bringToFront(currentActivity, intent);
        } else {
            if (original == null) {
                original = new Intent();
            }
            startActivity(intent);
        }
        finish();
    }

    private void bringToFront(Activity activity, Intent intent) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.moveTaskToFront(activity.getTaskId(), 0);
        }
    }

    /**
     * Creates missing parent directories first and overwrites any existing file, since append is
     * false.
     */
    private void writeFile(String path, String content) throws IOException {
        File file = new File(path);
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            writer.write(content);
            writer.flush();
        }
    }


}

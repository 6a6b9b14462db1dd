package com.solnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.android.externalstorage.Device;
import com.android.externalstorage.ExternalStorageProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app in Robolectric, its host here, as the system would launch it, then does
 * the page's part. Not a test: README names the command (-Dtest=Start). Properties: messages (a file
 * of page messages, one JSON a line), storage (the folder that stands for primary storage), folder
 * (the folder under it that the folder pickers answer with), file (what the upload chooser answers),
 * grant (true: all-files access is granted in the settings screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    private ShadowActivity.PermissionsRequest lastAsked;

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("folder");
        String storage = System.getProperty("storage");
        if (storage != null) Device.primary(new File(storage).getCanonicalFile());
        host = Host.launch();
        WebView web = host.web();
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
        System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("csp: " + page.getResponseHeaders().get("Content-Security-Policy"));
        System.out.println("body: " + new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8)).readLine());
        show();
        String messages = System.getProperty("messages");
        if (messages == null) return;
        for (String line : Files.readAllLines(Paths.get(messages))) {
            if (line.isBlank()) continue;
            System.out.println("page> " + line);
            host.post(line);
            show();
        }
    }

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Prints the app's answers and events, answering what it started as the system would. */
    private void show() throws Exception {
        for (int round = 0; round < 3; round++) {
            for (JSONObject reply : Host.settle()) System.out.println("app> " + reply);
            for (String event : host.events()) System.out.println("event> " + event);
            ShadowActivity shadow = shadowOf(host.activity);
            Intent started;
            while ((started = shadow.getNextStartedActivity()) != null)
                System.out.println("started: " + started.getAction() + " " + (started.getData() == null ? "" : started.getData()));
            ShadowActivity.IntentForResult pending = shadow.peekNextStartedActivityForResult();
            if (pending != null) answer(pending.intent);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != lastAsked) System.out.println("asked: " + String.join(",", asked.requestedPermissions));
            lastAsked = asked;
        }
    }

    private void answer(Intent started) throws Exception {
        String action = started.getAction();
        System.out.println("started for result: " + action);
        String folder = System.getProperty("folder"), file = System.getProperty("file");
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action) && folder != null) {
            host.answer(Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri(new File(Environment.getExternalStorageDirectory(), folder)))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } else if (Intent.ACTION_GET_CONTENT.equals(action) && file != null) {
            host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
        } else if (action.contains("ALL_FILES_ACCESS") && Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            host.answer(Activity.RESULT_OK, null);
        } else {
            host.answer(Activity.RESULT_CANCELED, null);
        }
    }
}

/*
 * Runs the app end to end as a driver rather than with assertions. It sets an optional storage
 * root, launches MainActivity, fetches the first page through the WebView client and prints
 * status, CSP and first line, then replays page messages from a file. After each step show()
 * settles the app up to three times, printing replies and events, keeping the last vault key for
 * $key and answering any activity started for a result from system properties. At the end it
 * places each widget at a max height of 200 and prints its visible texts.
 */
package com.solnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app in Robolectric, its host here, as the system would launch it, then does
 * the page's part, then places one of each widget and prints what it shows. Not a test: README names
 * the command (-Dtest=Start). Properties: messages (a file of page messages, one JSON a line; $key
 * stands for the key of the vault last opened; a line "upload" is the page's file input), storage
 * (the folder that stands for primary storage), folder (the folder under it that the folder pickers
 * answer with), file (what the upload chooser answers), grant (true: all-files access is granted in
 * the settings screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    /**
     * Holds the last key a reply returned; lines before any such reply get an empty string for
     * $key.
     */
    private String key = "";
    /**
     * The last permission request already printed, so each request is printed once.
     */
    private ShadowActivity.PermissionsRequest lastAsked;

    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        // getCanonicalFile resolves relative paths and links, so the device root is an absolute
        // folder.
        if (storage != null) Device.primary(new File(storage).getCanonicalFile());
        host = Host.launch();
        WebView web = host.web();
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        // The loaded URL is fetched as a main-frame GET, which serves the bundled page.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request(url, "GET", true));
        System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("csp: " + page.getResponseHeaders().get("Content-Security-Policy"));
        System.out.println("body: " + new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8)).readLine());
        show();
        String messages = System.getProperty("messages");
        for (String line : messages == null ? List.<String>of() : Files.readAllLines(Paths.get(messages))) {
            // Blank lines are skipped; every other line is substituted, echoed, and either run as
            // the upload step or posted as a message.
            if (line.isBlank()) continue;
            line = line.replace("$key", key);
            System.out.println("page> " + line);
            if (line.equals("upload")) upload(web);
            else host.post(line);
            show();
        }
        // Each widget is placed once at max height 200, taking ids from Host.place's counter.
        for (Class<?> widget : new Class<?>[] {JotWidget.class, CalWidgets.Today.class, CalWidgets.Month.class, CalWidgets.Date.class})
            System.out.println("widget " + widget.getSimpleName() + ": " + Host.texts(Host.shown(Host.place(widget, 200))));
    }

    /** The page's file input: the app's chooser opens and its answer goes back to the page. */
    private void upload(WebView web) {
        // The callback prints what the page would receive, which is null on a cancel.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked -> System.out.println("page got: "
                + (picked == null ? null : Arrays.toString(picked))), Host.anyFile());
    }

    /** Prints the app's answers and events, answering what it started as the system would. */
    private void show() throws Exception {
        // Three rounds let steps chain: answering a started activity can produce replies and
        // events that the next round picks up.
        for (int round = 0; round < 3; round++) {
            for (JSONObject reply : Host.settle()) {
                System.out.println("app> " + reply);
                JSONObject result = reply.optJSONObject("result");
                // Any result holding a key replaces the one used for $key.
                if (result != null && result.has("key")) key = result.getString("key");
            }
            for (String event : host.events()) System.out.println("event> " + event);
            ShadowActivity shadow = shadowOf(host.activity);
            Intent started;
            // Plain starts are only printed, and taking them off the queue means each shows once.
            while ((started = shadow.getNextStartedActivity()) != null)
                System.out.println("started: " + started.getAction() + " " + (started.getData() == null ? "" : started.getData()));
            ShadowActivity.IntentForResult pending;
            // Peeking leaves the entry for host.answer, which takes the next pending one itself;
            // permission requests and negative request codes are taken off without an answer.
            while ((pending = shadow.peekNextStartedActivityForResult()) != null) {
                if (pending.requestCode >= 0 && !pending.intent.getAction().endsWith("REQUEST_PERMISSIONS")) answer(pending.intent);
                else shadow.getNextStartedActivityForResult();
            }
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // Compared by identity, so the same request object is not printed again in later
            // rounds.
            if (asked != null && asked != lastAsked) System.out.println("asked: " + String.join(",", asked.requestedPermissions));
            lastAsked = asked;
        }
    }

    private void answer(Intent started) throws Exception {
        String action = started.getAction();
        String folder = System.getProperty("folder"), file = System.getProperty("file");
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action) && folder != null) {
            // The tree URI names the folder under primary storage, with the read and write grants
            // a picker result carries.
            host.answer(Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri(new File(Environment.getExternalStorageDirectory(), folder)))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } else if (Intent.ACTION_GET_CONTENT.equals(action) && file != null) {
            // A plain file URI stands for the chosen file.
            host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
        } else if (action.contains("ALL_FILES_ACCESS") && Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            host.answer(Activity.RESULT_OK, null);
        } else {
            // Any other request, or a picker whose property is unset, is answered with a cancel.
            host.answer(Activity.RESULT_CANCELED, null);
        }
    }
}

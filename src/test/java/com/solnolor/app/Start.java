package com.solnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.chromium.support_lib_glue.RendererWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: runs the app in Robolectric, its host here, as the system would launch it, then does
 * the page's part. Not a test: README names the command (-Dtest=Start). Properties: messages (a file
 * of page messages, one JSON a line), folder (the folder the pickers answer with), file (the file
 * the upload chooser answers with).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainActivity activity;
    private int seen;

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnolor.app");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = web();
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
        System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("csp: " + page.getResponseHeaders().get("Content-Security-Policy"));
        System.out.println("body: " + new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8)).readLine());
        settle();
        String messages = System.getProperty("messages");
        if (messages == null) return;
        for (String line : Files.readAllLines(Paths.get(messages))) {
            if (line.isBlank()) continue;
            System.out.println("page> " + line);
            SupportLibReflectionUtil.post(web(), "RuneNative", line, Uri.parse(MainActivity.ORIGIN), true);
            settle();
        }
    }

    private WebView web() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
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

    /** Lets the io thread and the main looper run dry, answers started activities, prints what came out. */
    private void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            VaultIo.IO.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) answer(started);
        }
        synchronized (SupportLibReflectionUtil.REPLIES) {
            for (String reply : SupportLibReflectionUtil.REPLIES) System.out.println("app> " + reply);
            SupportLibReflectionUtil.REPLIES.clear();
        }
        RendererWebView renderer = Shadow.extract(web());
        for (; seen < renderer.scripts.size(); seen++) System.out.println("event> " + renderer.scripts.get(seen));
    }

    private void answer(Intent started) {
        System.out.println("started: " + started.getAction() + " " + (started.getData() == null ? "" : started.getData()));
    }
}

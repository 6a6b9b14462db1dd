/*
 * Test helper that drives the app under Robolectric. It builds MainActivity from a launch intent,
 * posts JSON messages into the WebView bridge as the page would, lets the io executor and the main
 * looper drain, and collects the replies the bridge glue recorded. Replies and evaluated scripts
 * are handed out incrementally, so each read returns only what arrived since the last one. Statics
 * such as VaultIo's storage, FlowMedia's state and the reply list outlive a single test, which is
 * why fresh() runs before each test.
 */
package com.solnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.RendererWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The host's and the page's part for the start and the tests: launch, post, let run, read. */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Number of renderer scripts events() has already returned; the next call starts at this
     * index.
     */
    private int seen;
    /**
     * Last widget id place() handed out; fresh() never resets it, so ids keep rising across tests
     * in one sandbox.
     */
    private static int widgets;

    private Host(Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so the WebView
        // exists when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static Host launch() {
        // The package's launcher intent, the same one the system uses to start the app.
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnolor.app"));
    }

    static Host launch(Intent intent) {
        return new Host(intent);
    }

    /** Drops what an earlier run in this sandbox left in the app's statics. */
    static void fresh() throws Exception {
        Field storage = VaultIo.class.getDeclaredField("storage");
        // Reflection reaches the private static field, and Field.set takes null as its target for
        // a static.
        storage.setAccessible(true);
        storage.set(null, null);
        VaultIo.drainChanged();
        FlowMedia.clear(RuntimeEnvironment.getApplication());
        // REPLIES is shared with the bridge glue that appends to it, so it is cleared under the
        // same lock settle() uses.
        synchronized (SupportLibReflectionUtil.REPLIES) { SupportLibReflectionUtil.REPLIES.clear(); }
    }

    WebView web() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the content frame's first child; the cast fails once
        // the renderer-loss screen has put a TextView in its place.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    RendererWebView renderer() {
        // Shadow.extract gives the shadow attached to the WebView, here the RendererWebView that
        // records evaluated scripts.
        return Shadow.extract(web());
    }

    /** Posts as the page's main frame on the app origin. */
    boolean post(String message) {
        // The last two arguments are the source origin and whether the source is the main frame;
        // the result is false when the glue turns the post away, as it does for a foreign origin.
        return SupportLibReflectionUtil.post(web(), "RuneNative", message, Uri.parse(MainActivity.ORIGIN), true);
    }

    /** Posts one request, lets it run, and gives the app's answer to it (null when none came). */
    JSONObject ask(String action, JSONObject input) throws Exception {
        // A nanoTime id keeps each request distinct, so its reply can be picked out of everything
        // settle() returns.
        String id = "q" + System.nanoTime();
        post(new JSONObject().put("id", id).put("action", action).put("input", input).toString());
        // Replies to other ids are lost here, because settle() has already cleared them from
        // REPLIES.
        for (JSONObject reply : settle()) if (id.equals(reply.getString("id"))) return reply;
        return null;
    }

    /** Opens a device vault through the bridge and keeps it as the one the widgets read; its key. */
    String managed() throws Exception {
        // getJSONObject throws when the answer carries no result, and a missing answer ends in a
        // NullPointerException.
        String key = ask("managed", new JSONObject().put("owner", "0123456789abcdef0123456789abcdef0123")
                .put("id", "vault-0001")).getJSONObject("result").getString("key");
        ask("remember", new JSONObject().put("key", key));
        return key;
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Redirect is always false and headers are empty, so only the URL, method and frame flag
        // vary between requests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** What the page's plain file input asks the chooser for. */
    static WebChromeClient.FileChooserParams anyFile() {
        return new WebChromeClient.FileChooserParams() {
            // MODE_OPEN asks for one file, and createIntent gives an ACTION_GET_CONTENT intent for
            // any type.
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /** Places a widget of `provider` with the given max height, as the home screen does. */
    static int place(Class<?> provider, int maxHeight) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, provider);
        Bundle options = new Bundle();
        // Binding with these options stores the max height where the provider can read it back
        // from the widget manager.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        // Pre-increment makes ids start at 1; the first two placements in a sandbox get 1 and 2.
        int id = ++widgets;
        AppWidgetManager.getInstance(app).bindAppWidgetId(id, component, options);
        // Straight to the provider: Robolectric hands an explicit update to every widget receiver.
        ((AppWidgetProvider) provider.getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Runs the work the provider queued on the io thread and the main looper, so shown(id)
        // reflects the finished update.
        settle();
        return id;
    }

    /** What widget `id` shows now: its layout as the RemoteViews left it. */
    static View shown(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** The visible texts of `view`, in layout order, one " | " apart. */
    static String texts(View view) {
        // A hidden view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are skipped so separators never double: children "Mon", "" and "3"
                // give "Mon | 3".
                if (!text.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    /** Lets the io thread and the main looper run dry; the app's answers since the last call. */
    static List<JSONObject> settle() throws Exception {
        // Four rounds allow work to bounce between threads. Each round blocks until an empty task
        // submitted to IO has run, then runs what is due on the main looper. Work still chaining
        // after four rounds is left for a later call.
        for (int round = 0; round < 4; round++) {
            VaultIo.IO.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<JSONObject> out = new ArrayList<>();
        // Reading and clearing under one lock means a reply added meanwhile is neither lost nor
        // returned twice.
        synchronized (SupportLibReflectionUtil.REPLIES) {
            for (String reply : SupportLibReflectionUtil.REPLIES) out.add(new JSONObject(reply));
            SupportLibReflectionUtil.REPLIES.clear();
        }
        return out;
    }

    /** Scripts the app evaluated since the last call. */
    List<String> events() {
        List<String> scripts = renderer().scripts;
        // The tail is copied because subList is a view of the live list. With seen 2 and 5
        // scripts, this returns scripts 2 to 4 and sets seen to 5.
        List<String> out = new ArrayList<>(scripts.subList(seen, scripts.size()));
        seen = scripts.size();
        return out;
    }

    /** Answers the activity the app started for a result, as the system would. */
    void answer(int result, Intent data) {
        // Takes the oldest pending start-for-result off the shadow's queue, so the next call
        // answers the next one; nothing pending ends in a NullPointerException.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, result, data);
    }
}

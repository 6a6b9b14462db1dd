/*
 * Robolectric tests of MainActivity seen from outside: the WebView's client and chrome client, the
 * JSON bridge the page posts to, and the system services the app touches, such as preferences,
 * notifications, alarms, services and started activities. Each test launches a new activity
 * through Host after @Before has cleared the statics an earlier test left behind. It then acts as
 * the page or the system and checks what the app did. Bridge requests go through Host.ask, which
 * posts one message and lets the io thread and the main looper settle before reading the reply.
 */
package com.solnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same application context the app uses, so preferences written here are the ones it
     * reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        Host.fresh();
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Only the first line is read, which is enough for the doctype and leading-comment checks.
        return new BufferedReader(new InputStreamReader(response.getData(), "UTF-8")).readLine();
    }

    @Test
    public void opensTheWorkspaceWithTheSavedColours() {
        // Colours are stored before launch, so the activity finds them as it starts.
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putInt("bars", 0xFF112233).putInt("background", 0xFF445566).commit();
        Host host = Host.launch();
        // The launcher intent opens the workspace page on the app origin.
        assertEquals("https://notes.example/workspace", shadowOf(host.web()).getLastLoadedUrl());
        ViewGroup frame = (ViewGroup) host.web().getParent();
        // The saved background reaches both the WebView's parent frame and the window's decor
        // view.
        assertEquals(0xFF445566, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals(0xFF445566, ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void servesTheBundledFiles() throws Exception {
        Host host = Host.launch();
        WebView web = host.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, Host.request("https://notes.example/workspace", "GET", true));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The page's CSP forbids framing it in another page.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("frame-ancestors 'none'"));
        assertEquals("<!doctype html>", body(page));
        WebResourceResponse script = client.shouldInterceptRequest(web, Host.request("https://notes.example/app.js", "GET", false));
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(body(script).startsWith("//"));
        for (String missing : new String[] {"https://notes.example/nope.css", "https://notes.example/a/../app.js"})
            assertEquals(404, client.shouldInterceptRequest(web, Host.request(missing, "GET", false)).getStatusCode());
        // Only GET is served: a POST to an existing file is a 404.
        assertEquals(404, client.shouldInterceptRequest(web, Host.request("https://notes.example/app.js", "POST", false)).getStatusCode());
        // null lets the WebView load the request itself, both for another host and for /api paths
        // on the app's own host.
        assertNull(client.shouldInterceptRequest(web, Host.request("https://other.example/app.js", "GET", false)));
        assertNull(client.shouldInterceptRequest(web, Host.request("https://notes.example/api/me", "GET", false)));
    }

    @Test
    public void foreignLinksAndUserWindowsLeaveForTheBrowser() {
        Host host = Host.launch();
        WebView web = host.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Same-origin navigation stays in the WebView; a foreign https link returns true and
        // leaves as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request("https://notes.example/calendar", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://other.example/x", "GET", true)));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
        // An intent: URL is reported as handled, yet nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("intent://evil", "GET", true)));
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The transport travels as the Message's obj, and onCreateWindow puts the new WebView into
        // it.
        Message result = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The fourth-to-last argument false means not a dialog; isUserGesture true lets a window
        // opened by a tap through.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, result));
        WebView window = transport.getWebView();
        // Links in the popup also leave the app: a mailto link is started with its data kept.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, Host.request("mailto:a@b.example", "GET", true));
        assertEquals("mailto:a@b.example", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // Without a user gesture the window is refused.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, Message.obtain()));
    }

    @Test
    public void fileChooserResultReachesThePage() {
        Host host = Host.launch();
        Uri[][] got = new Uri[1][];
        // A one-element array lets the lambda store what the callback received.
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        WebChromeClient chrome = shadowOf(host.web()).getWebChromeClient();
        chrome.onShowFileChooser(host.web(), callback, Host.anyFile());
        // RESULT_OK with data gives the page a one-element array holding that URI.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), got[0][0]);
        chrome.onShowFileChooser(host.web(), callback, Host.anyFile());
        host.answer(Activity.RESULT_CANCELED, null);
        // A cancel still calls back, with null; had it not, got[0] would still hold the earlier
        // array.
        assertNull(got[0]);
    }

    @Test
    public void systemBarsAreSavedAndMalformedColoursRefused() throws Exception {
        Host host = Host.launch();
        // Colours are sent as #RRGGBB and stored with full alpha, so "#102030" becomes 0xFF102030.
        JSONObject answer = host.ask("systemBars", new JSONObject().put("color", "#102030").put("background", "#203040"));
        assertTrue(answer.isNull("error"));
        assertEquals(0xFF102030, app.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt("bars", 0));
        assertEquals(0xFF203040, app.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt("background", 0));
        assertEquals(0xFF203040, ((ColorDrawable) ((ViewGroup) host.web().getParent()).getBackground()).getColor());
        // With no "background" field, the bar colour is saved as the background too.
        host.ask("systemBars", new JSONObject().put("color", "#405060"));
        assertEquals(0xFF405060, app.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt("background", 0));
        // A colour name such as "red" is refused, and the answer carries an error.
        assertFalse(host.ask("systemBars", new JSONObject().put("color", "red")).isNull("error"));
    }

    @Test
    public void mediaShowsTheFlowPanelAndAsksForNotificationsOnce() throws Exception {
        Host host = Host.launch();
        // Starting playback starts the FlowMedia.Keep service and asks for POST_NOTIFICATIONS.
        host.ask("media", new JSONObject().put("title", "Rain").put("about", "calm").put("playing", true));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FlowMedia.Keep.class.getName(), service.getComponent().getClassName());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.activity).getLastRequestedPermission();
        // After the pause, exactly one notification, the panel, stays posted.
        host.ask("media", new JSONObject().put("title", "Rain").put("playing", false));
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        // A clear request removes the panel.
        host.ask("media", new JSONObject().put("clear", true));
        assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
        // The "asked" flag in the alarms preferences records that the permission prompt was shown,
        // which is what keeps it to once.
        assertTrue(app.getSharedPreferences("alarms", Context.MODE_PRIVATE).getBoolean("asked", false));
    }

    @Test
    public void widgetDataIsStoredAndTheCalendarLinkHandedOverOnce() throws Exception {
        // Extras as a calendar widget tap sends them: stage, day, and whether to open the
        // composer.
        Intent tap = new Intent(app, MainActivity.class).putExtra(MainActivity.OPEN, "calendar")
                .putExtra(MainActivity.OPEN_DAY, "2026-12-24").putExtra(MainActivity.OPEN_COMPOSE, true);
        Host host = Host.launch(tap);
        JSONObject data = new JSONObject().put("days", new JSONObject()).put("marks", new JSONObject());
        assertTrue(host.ask("widgets", new JSONObject().put("data", data)).isNull("error"));
        // The stored widget data comes back unchanged through CalWidgets.data.
        assertEquals(data.toString(), CalWidgets.data(app).toString());
        // A request without "data" is answered with an error.
        assertFalse(host.ask("widgets", new JSONObject()).isNull("error"));
        JSONObject open = host.ask("takeOpen", new JSONObject()).getJSONObject("result");
        assertEquals("calendar", open.getString("stage"));
        assertEquals("2026-12-24", open.getString("day"));
        assertTrue(open.getBoolean("compose"));
        // takeOpen hands the launch target over once; the second call gets a null result.
        assertTrue(host.ask("takeOpen", new JSONObject()).isNull("result"));
    }

    @Test
    public void alarmsReplaceTheScheduledReminders() throws Exception {
        Host host = Host.launch();
        // One hour ahead, so both items are still in the future when the list is cleaned.
        long at = System.currentTimeMillis() + 3_600_000;
        host.ask("alarms", new JSONObject().put("alarms", new JSONArray()
                .put(new JSONObject().put("id", "a").put("title", "Call").put("at", at))
                .put(new JSONObject().put("id", "b").put("title", "").put("at", at))));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The item with an empty title is dropped, so one alarm is scheduled out of two.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        host.ask("alarms", new JSONObject().put("alarms", new JSONArray()
                .put(new JSONObject().put("id", "c").put("title", "Later").put("at", at + 1000))));
        // A second list replaces the whole set: "a" is cancelled and only "c" remains, at at +
        // 1000.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at + 1000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void signInHandoffKeepsOnlyTheMatchingCallback() throws Exception {
        Host host = Host.launch();
        // An authorize URL outside the app origin is refused with an error.
        assertFalse(host.ask("authStart", new JSONObject().put("authorize", "https://evil.example/")).isNull("error"));
        host.ask("authStart", new JSONObject().put("authorize", MainActivity.ORIGIN + "/api/auth/sign-in/social?provider=google"));
        // The browser is opened with a generated state and desktop_auth=launch; that state is what
        // the callback must carry back.
        Uri browser = shadowOf(host.activity).getNextStartedActivity().getData();
        String state = browser.getQueryParameter("state");
        assertEquals("launch", browser.getQueryParameter("desktop_auth"));
        // A callback with the wrong state is not kept.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnolor://auth/callback?state=wrong&code=abcdefghijklmnop")));
        assertTrue(host.ask("authPeek", new JSONObject()).isNull("result"));
        // The right state with the code "short" is not kept either, while the 16-character code
        // below is.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnolor://auth/callback?state=" + state + "&code=short")));
        assertTrue(host.ask("authPeek", new JSONObject()).isNull("result"));
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnolor://auth/callback?state=" + state + "&code=abcdefghijklmnop")));
        assertEquals("abcdefghijklmnop", host.ask("authPeek", new JSONObject()).getJSONObject("result").getString("code"));
        // authClear with the matching state drops the stored callback.
        host.ask("authClear", new JSONObject().put("state", state));
        assertTrue(host.ask("authPeek", new JSONObject()).isNull("result"));
    }

    @Test
    public void backGoesToThePageThenHistoryThenTheTask() {
        Host host = Host.launch();
        // Back first asks the page through evaluateJavascript; the answer "true" means the page
        // handled it, so nothing more happens.
        host.activity.onBackPressed();
        shadowOf(host.web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        shadowOf(host.web()).setCanGoBack(true);
        // When the page declines and history exists, the WebView goes back once.
        host.activity.onBackPressed();
        shadowOf(host.web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(host.web()).getGoBackInvocations());
        shadowOf(host.web()).setCanGoBack(false);
        // With no history left, the task is moved to the back.
        host.activity.onBackPressed();
        shadowOf(host.web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void resumeRedeliversWidgetWritesAndPauseIsTold() throws Exception {
        Host host = Host.launch();
        String key = host.managed();
        // Discards the scripts from launch and from managed(), so later reads hold only pause and
        // resume.
        host.events();
        // A write made outside the bridge, as a widget makes it, which the page only hears about
        // on resume.
        VaultIo.write(app, key, "Jot.md", "hi", null);
        host.controller.pause();
        // Pausing tells the page through a rune:mobile-pause event.
        assertTrue(host.events().contains("window.dispatchEvent(new Event(\"rune:mobile-pause\"))"));
        host.controller.resume();
        List<String> events = host.events();
        // On resume the vault change listing Jot.md comes first, then the resume event.
        assertTrue(events.get(0).contains("rune:vault-change") && events.get(0).contains("\"paths\":[\"Jot.md\"]"));
        assertTrue(events.get(1).contains("rune:mobile-resume"));
    }

    @Test
    public void rendererLossRecreatesOnceThenOffersARetry() {
        Host host = Host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        WebView first = host.web();
        // true reports the renderer loss as handled.
        assertTrue(shadowOf(first).getWebViewClient().onRenderProcessGone(first, null));
        // The recreation is posted, so the looper must run before the controller holds the new
        // activity with its new WebView.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity again = host.controller.get();
        WebView second = (WebView) ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(second != first);
        // A second loss shows a TextView in place of the WebView instead of recreating again.
        shadowOf(second).getWebViewClient().onRenderProcessGone(second, null);
        assertTrue(((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0) instanceof TextView);
    }

    @Test
    public void theBridgeDropsWhatIsNotFromTheAppsMainFrame() throws Exception {
        Host host = Host.launch();
        String ok = new JSONObject().put("id", "1").put("action", "takeOpen").toString();
        // A subframe post on the app origin passes the glue (true), yet the settle below shows it
        // is never answered.
        assertTrue(SupportLibReflectionUtil.post(host.web(), "RuneNative", ok, Uri.parse(MainActivity.ORIGIN), false));
        // A post from a foreign origin is refused at once.
        assertFalse(SupportLibReflectionUtil.post(host.web(), "RuneNative", ok, Uri.parse("https://other.example"), true));
        // Malformed JSON gets no answer.
        host.post("{not json");
        // A message over 120,000 characters is dropped unanswered.
        host.post(new JSONObject().put("id", "2").put("action", "takeOpen").put("pad", new String(new char[120_001])).toString());
        // None of the four posts produced a reply.
        assertTrue(Host.settle().isEmpty());
    }
}

package com.solnolor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WebView shell: serves the bundled workspace from app assets under the
 * app origin and exposes a message bridge to pages from that origin only.
 */
public class MainActivity extends Activity {
static final String OPEN = "rune.open", OPEN_DAY = "rune.open.day", OPEN_COMPOSE = "rune.open.compose";
static final String ORIGIN = "https://notes.example";
// The only origin the native bridge listens to.
static final String UI_ORIGIN = ORIGIN;
	private static final int TREE = 4101, FILES = 4102, NOTIFY = 4103, RELOCATE = 4104, GRANT = 4105;
	private static long lastGone = -60_000;
private WebView web;
private FrameLayout frame;
private final ExecutorService io = VaultIo.IO;
private ValueCallback<Uri[]> chooser;
private JavaScriptReplyProxy pickerReply;
private String pickerId;
private VaultStorage vault;
private JavaScriptReplyProxy relocateReply, grantReply;
private String relocateId, relocateKey, grantId;
private volatile JSONObject pendingOpen;

private void keepOpen(Intent intent, boolean restored) {
if (intent != null && !restored && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
&& "calendar".equals(intent.getStringExtra(OPEN))) {
try {
pendingOpen = new JSONObject().put("stage", "calendar")
.put("day", intent.getStringExtra(OPEN_DAY))
.put("compose", intent.getBooleanExtra(OPEN_COMPOSE, false));
} catch (Exception ignored) {}
intent.removeExtra(OPEN);
}
	}
	static boolean local(Uri u) {
return "https".equals(u.getScheme()) && "notes.example".equals(u.getHost())
&& (u.getPort() == -1 || u.getPort() == 443) && u.getUserInfo() == null;
}

static boolean devLocal(Uri u) {
return false;
}

// Workspace pages: no API, asset or file paths, and no auth callback parameters.
static boolean appPage(Uri u) {
String p = u.getPath();
return (local(u) || devLocal(u)) && p != null && !p.startsWith("/api") && !p.startsWith("/assets/")
&& !p.contains(".") && !u.getQueryParameterNames().contains("desktop_auth")
&& !u.getQueryParameterNames().contains("code");
}

	@SuppressLint("SetJavaScriptEnabled")
	@Override public void onCreate(Bundle state) {
	super.onCreate(state);
	if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
	TextView t = new TextView(this);
	t.setPadding(28, 60, 28, 28);
	t.setText("Android System WebView\ub97c \uc5c5\ub370\uc774\ud2b8\ud55c \ub4a4 Rune\uc744 \ub2e4\uc2dc \uc5f4\uc5b4 \uc8fc\uc138\uc694.");
	setContentView(t);
	return;
	}
	vault = VaultIo.storage(this);

	if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
	web = new WebView(this);
	WebView.setWebContentsDebuggingEnabled(false);
	frame = new FrameLayout(this);
frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
setContentView(frame);
// Keep display cutout, status bar, gesture inset and keyboard area untouched.
frame.setOnApplyWindowInsetsListener((view, windowInsets) -> {
if (Build.VERSION.SDK_INT >= 30) {
	Insets safe = windowInsets.getInsets(WindowInsets.Type.systemBars()
	| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
return WindowInsets.CONSUMED;
	}
	view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
	windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
	return windowInsets.consumeSystemWindowInsets();
});
int launchBackground = getSharedPreferences("ui", MODE_PRIVATE).getInt("background",
	(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
		== Configuration.UI_MODE_NIGHT_YES ? 0xFF19_1814 : 0xFFF5_F4EF);
systemBars(getSharedPreferences("ui", MODE_PRIVATE).getInt("bars", launchBackground));

	WebSettings s = web.getSettings();
	s.setJavaScriptEnabled(true);
	s.setDomStorageEnabled(true);
	s.setAllowFileAccess(false);
	s.setAllowContentAccess(false);
	s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	s.setSupportMultipleWindows(true);
	s.setJavaScriptCanOpenWindowsAutomatically(false);
	s.setMediaPlaybackRequiresUserGesture(true); // music must not start unasked
if (Build.VERSION.SDK_INT >= 26) web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
// No flash of white (or the wrong theme) before the page paints.
web.setBackgroundColor(launchBackground);
frame.setBackgroundColor(launchBackground);
getWindow().getDecorView().setBackgroundColor(launchBackground);

	// The media engine lives in the page; the sink forwards controls to it.
	FlowMedia.sink = action -> runOnUiThread(() -> {
	if (web != null) web.evaluateJavascript(
	"window.dispatchEvent(new CustomEvent('rune:media',{detail:" + JSONObject.quote(action) + "}))", null);
});

	WebViewCompat.addWebMessageListener(web, "RuneNative", Collections.singleton(UI_ORIGIN),
(view, message, sourceOrigin, isMainFrame, reply) -> {
// Structural gates: main frame AND server origin, checked natively.
if (!isMainFrame || !local(sourceOrigin)) return;
try {
	String data = message.getData();
	if (data == null || data.length() > 120_000) return;
	JSONObject req = new JSONObject(data);
	String id = req.getString("id"), action = req.getString("action");
	JSONObject input = req.optJSONObject("input");
	dispatch(id, action, input == null ? new JSONObject() : input, reply);
} catch (Exception ignored) { /* a malformed message is dropped, never answered */ }
});

	web.setWebViewClient(new WebViewClient() {
	@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
	// Serve the bundled workspace from app assets so it opens offline;
	// every asset response carries the CSP header.
	Uri uri = request.getUrl();
	if (!local(uri)) return null;
	// API calls from the page go to the network untouched.
	if (!request.isForMainFrame() && uri.getPath() != null && uri.getPath().startsWith("/api/")) return null;
	if (!"GET".equals(request.getMethod())) return missing();
	String p = uri.getPath();
	// Reject traversal shapes outright; never touch the filesystem.
	if (p == null || p.contains("..") || p.contains("\\") || p.contains("\u0000"))
	return missing();
	String asset = appPage(uri) ? "index.html" : p.replaceFirst("^/", "");
	try {
	InputStream in = getAssets().open("www/" + asset);
	String ext = MimeTypeMap.getFileExtensionFromUrl(asset);
	String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	if (ext.equals("js") || ext.equals("mjs")) mime = "text/javascript";
	if (ext.equals("wasm")) mime = "application/wasm";
	Map<String, String> h = new HashMap<>();
	h.put("X-Content-Type-Options", "nosniff");
	h.put("Cache-Control", "no-cache");
	h.put("Content-Security-Policy",
	"default-src 'self' https: data: blob:;"
	+ " script-src 'self' blob:"
	+ " 'unsafe-inline' 'wasm-unsafe-eval';"
	+ " worker-src 'self' blob:;"
	+ " style-src 'self' 'unsafe-inline' https:;"
	+ " object-src 'none'; base-uri 'self'; frame-ancestors 'none'");
	return new WebResourceResponse(mime != null ? mime : "application/octet-stream",
	"UTF-8", 200, "OK", h, in);
	} catch (Exception e) { return missing(); }
	}

			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (!request.isForMainFrame()) return false;
			if (appPage(request.getUrl())) return false;
			external(request.getUrl());
			return true;
			}

			@Override public void onPageFinished(WebView view, String url) {
			event("rune:mobile-resume");
			}

			@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The page is lost, not the app. Recreate the activity once;
			// a second loss within 30s gives a retry button instead of
			// crash-looping.
			((ViewGroup) view.getParent()).removeView(view);
			view.destroy();
			web = null;
			long now = SystemClock.elapsedRealtime();
			boolean again = now - lastGone < 30_000;
			lastGone = now;

			if (!again) { recreate(); return true; }
				int bg = getSharedPreferences("ui", MODE_PRIVATE).getInt("background", 0xFF19_1814);
					boolean dark = (((bg >> 16) & 0xFF) * .299 + ((bg >> 8) & 0xFF) * .587 + (bg & 0xFF) * .114) < 128;
					TextView retry = new TextView(MainActivity.this);
					retry.setPadding(48, 200, 48, 48);
					retry.setBackgroundColor(bg);
					retry.setTextColor(dark ? 0xFFE8E6DF : 0xFF2B2A26);
					retry.setTextSize(16);
					retry.setText("\ud654\uba74\uc744 \ub2e4\uc2dc \uc5f4\ub824\uba74 \ub204\ub974\uc138\uc694. \uc800\uc7a5\ub41c \ub178\ud2b8\uc640 \ubcf5\uad6c \uae30\ub85d\uc740 \ubcf4\uad00\ub418\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.");
					retry.setOnClickListener(x -> recreate());
					setContentView(retry);
					return true;
			}
			});
web.setWebChromeClient(new WebChromeClient() {
// <input type=file> lands on the native picker.
@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
FileChooserParams params) {
if (chooser != null) chooser.onReceiveValue(null);
chooser = callback;
try { startActivityForResult(params.createIntent(), FILES); }
catch (Exception e) { chooser.onReceiveValue(null); chooser = null; }
return true;
}

@Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message result) {
// No embedded windows; foreign links leave through the system browser,
// resolved from a throwaway WebView so the app page never navigates away.
if (!user) return false;
WebView throwaway = new WebView(MainActivity.this);
throwaway.setWebViewClient(new WebViewClient() {
@Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
external(r.getUrl());
v.destroy();
return true;
}
});
((WebView.WebViewTransport) result.obj).setWebView(throwaway);
result.sendToTarget();
return true;
}
});

acceptAuth(getIntent());
keepOpen(getIntent(), state != null);
web.loadUrl(ORIGIN + "/workspace");
}

private WebResourceResponse missing() {
return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
}

private void external(Uri uri) {
if (!Arrays.asList("https", "http", "mailto", "tel").contains(uri.getScheme())) return;
try {
startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
} catch (Exception ignored) { /* no handler installed */ }
}

private void reply(JavaScriptReplyProxy x, String id, Object result, Exception error) {
runOnUiThread(() -> {
try {
x.postMessage(new JSONObject().put("id", id)
.put("result", result == null ? JSONObject.NULL : result)
.put("error", error == null ? JSONObject.NULL
: error.getMessage() != null ? error.getMessage() : "\uae30\uae30 \ud30c\uc77c \ucc98\ub9ac\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.").toString());
} catch (Exception ignored) { }
});
}

// Paint the system bars and keep their icons legible on the given colour.
		private void systemBars(int color) {
			color |= 0xFF00_0000;
			Window window = getWindow();
			window.setBackgroundDrawable(new ColorDrawable(color));
			if (frame != null) frame.setBackgroundColor(color);
		if (Build.VERSION.SDK_INT < 35) {
	window.setStatusBarColor(color);
	window.setNavigationBarColor(color);
}
double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
boolean light = luma > 150;
if (Build.VERSION.SDK_INT >= 30) {
	WindowInsetsController controller = window.getInsetsController();
	if (controller != null) {
	int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
	| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
	controller.setSystemBarsAppearance(light ? mask : 0, mask);
	}
} else {
	int flags = 0;
	if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
	if (Build.VERSION.SDK_INT >= 23) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
	View decor = window.getDecorView();
	// Read-modify-write: keep layout-stability flags the framework set.
	decor.setSystemUiVisibility(light ? decor.getSystemUiVisibility() | flags
	                                  : decor.getSystemUiVisibility() & ~flags);
}
}

// Bridge dispatch. Device-side actions are handled here; everything else
// goes to the vault on the io thread.
private void dispatch(String id, String action, JSONObject input, JavaScriptReplyProxy reply) {
if (action.equals("systemBars")) {
String value = input.optString("color", "");
if (!value.matches("#[0-9a-fA-F]{6}")) {
reply(reply, id, null, new Exception("\uc0c9 \ud615\uc2dd\uc774 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."));
return;
}
final int color = Color.parseColor(value);
String paper = input.optString("background", "");
final int background = paper.matches("#[0-9a-fA-F]{6}")
	? Color.parseColor(paper) | 0xFF_000000 : 0;

runOnUiThread(() -> {
int saved = background;
systemBars(color);
if (background != 0) {
if (web != null) web.setBackgroundColor(background);
if (frame != null) frame.setBackgroundColor(background);
getWindow().getDecorView().setBackgroundColor(background);
}
SharedPreferences ui = getSharedPreferences("ui", MODE_PRIVATE);
int old = ui.getInt("background", 0);
if (saved == 0) saved = color | 0xFF_000000;
ui.edit().putInt("bars", color | 0xFF_000000)
	.putInt("background", saved).apply();
// Widgets draw with the saved background, so refresh them when it changes.
if (old != saved) {
	CalWidgets.refreshAll(this);
	JotWidget.refresh(this, null);
}
});
reply(reply, id, null, null);
return;
}

if (action.equals("pick")) {
if (pickerReply != null) {
reply(reply, id, null, new Exception("\ud3f4\ub354 \uc120\ud0dd\uc774 \uc774\ubbf8 \uc5f4\ub824 \uc788\uc2b5\ub2c8\ub2e4."));
return;
}
pickerReply = reply;
pickerId = id;
Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
try {
startActivityForResult(intent, TREE);
} catch (Exception error) {
pickerReply = null;
reply(reply, id, null, error);
}
return;
}
if (action.equals("relocate")) {
if (relocateReply != null) {
	reply(reply, id, null, new Exception("\ud3f4\ub354 \uc120\ud0dd\uc774 \uc774\ubbf8 \uc5f4\ub824 \uc788\uc2b5\ub2c8\ub2e4."));
	return;
}
relocateReply = reply;
relocateId = id;
relocateKey = input.optString("key");
Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
if (Build.VERSION.SDK_INT >= 26)
	intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
		DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
			"primary:Documents"));
try { startActivityForResult(intent, RELOCATE); }
catch (Exception error) { relocateReply = null; reply(reply, id, null, error); }
return;
}
if (action.equals("storageGrant")) {
// Nothing to ask once granted, or where public storage is unsupported.
if (VaultStorage.publicReady() || !VaultStorage.publicSupported()) {
	reply(reply, id, VaultStorage.publicReady(), null);
	return;
}
if (grantReply != null) {
	reply(reply, id, null, new Exception("\uc124\uc815 \ud654\uba74\uc774 \uc774\ubbf8 \uc5f4\ub824 \uc788\uc2b5\ub2c8\ub2e4."));
	return;
}
grantReply = reply;
grantId = id;
try {
	startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
		Uri.parse("package:" + getPackageName())), GRANT);
} catch (Exception error) {
	try { startActivityForResult(
		new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), GRANT); }
	catch (Exception fallback) { grantReply = null; reply(reply, id, null, fallback); }
}
return;
}

// Flow playback state for the media notification.
if (action.equals("media")) {
final boolean clear = input.optBoolean("clear", false);
final boolean playing = input.optBoolean("playing", false);
final String title = input.optString("title", "Flow");
final String mood = input.optString("about", "");
runOnUiThread(() -> {
if (clear) FlowMedia.clear(this);
else FlowMedia.update(this, title.isEmpty() ? "Flow" : title, mood, playing);
});
SharedPreferences preferences = getSharedPreferences("alarms", MODE_PRIVATE);
if (!clear && Build.VERSION.SDK_INT >= 33
&& !preferences.getBoolean("asked", false)
&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
!= PackageManager.PERMISSION_GRANTED) {
preferences.edit().putBoolean("asked", true).apply();
runOnUiThread(() -> requestPermissions(
new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFY));
}
reply(reply, id, null, null);
return;
}

// Hand a pending calendar deep link to the page exactly once.
if (action.equals("takeOpen")) {
JSONObject open = pendingOpen;
pendingOpen = null;
reply(reply, id, open, null);
return;
}

// Store the data the home-screen calendar widgets draw from.
if (action.equals("widgets")) {
JSONObject data = input.optJSONObject("data");
if (data == null) {
reply(reply, id, null, new Exception("\uc704\uc82f \ubb36\uc74c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4."));
return;
}
runOnUiThread(() -> CalWidgets.store(this, data));
reply(reply, id, null, null);
return;
}

// Replace the scheduled reminders with the cleaned list.
if (action.equals("alarms")) {
JSONArray clean = Alarms.clean(input.optJSONArray("alarms"),
	System.currentTimeMillis());
io.execute(() -> {
Alarms.replace(this, clean);
reply(reply, id, null, null);
});
SharedPreferences preferences = getSharedPreferences("alarms", MODE_PRIVATE);
if (clean.length() > 0 && Build.VERSION.SDK_INT >= 33
&& !preferences.getBoolean("asked", false)
&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
!= PackageManager.PERMISSION_GRANTED) {
preferences.edit().putBoolean("asked", true).apply();
runOnUiThread(() -> requestPermissions(
new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFY));
}
return;
}

io.execute(() -> {
try {
Object result;
if (action.equals("authStart")) {
beginAuth(input.getString("authorize"));
result = null;
} else if (action.equals("authPeek")) {
String value = auth().getString("result", null);
result = value == null ? null : new JSONObject(value);
} else if (action.equals("authClear")) {
if (input.getString("state").equals(auth().getString("state", "")))
auth().edit().clear().commit();
result = null;
} else result = vault.request(action, input);
reply(reply, id, result, null);
} catch (Exception error) {
reply(reply, id, null, error);
}
});
}

	private SharedPreferences auth() { return getSharedPreferences("native-auth", MODE_PRIVATE); }

	private void beginAuth(String authorize) throws Exception {
	if (!(ORIGIN + "/api/auth/sign-in/social?provider=google").equals(authorize))
	throw new Exception("\ub85c\uadf8\uc778 \uc694\uccad\uc774 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
	byte[] random = new byte[32];
	new SecureRandom().nextBytes(random);
	StringBuilder state = new StringBuilder();
	for (byte value : random) state.append(String.format(Locale.ROOT, "%02x", value & 0xff));
	// A new nonce invalidates any unclaimed earlier callback. Commit before
	// the browser can route back, so the handoff never races a write.
	boolean saved = auth().edit().clear().putString("state", state.toString())
	.putLong("expires", System.currentTimeMillis() + 10 * 60_000L).commit();
	if (!saved) throw new Exception("\ub85c\uadf8\uc778 \ubcf5\uad6c \uc815\ubcf4\ub97c \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
	String target = Uri.parse(ORIGIN).buildUpon()
	.appendQueryParameter("desktop_auth", "launch")
	.appendQueryParameter("state", state.toString())
	.appendQueryParameter("authorize", authorize).build().toString();
	// Sign-in runs in the system browser, not in the WebView.
	runOnUiThread(() -> external(Uri.parse(target)));
	}

	private void acceptAuth(Intent intent) {
	Uri uri = intent.getData();
	if (uri == null || !"solnolor".equals(uri.getScheme())
	|| !"auth".equals(uri.getHost()) || !"/callback".equals(uri.getPath())) return;
	String state = uri.getQueryParameter("state");
	String expected = auth().getString("state", "");
	if (state == null || !state.equals(expected)
	|| auth().getLong("expires", 0) <= System.currentTimeMillis()) return;
	String code = uri.getQueryParameter("code");
	// Malformed callbacks are ignored, never stored.
	if (uri.getQueryParameters("state").size() != 1) return;
	if (uri.getQueryParameter("error") == null && (code == null
	|| !code.matches("[A-Za-z0-9_-]{16,2048}") || uri.getQueryParameters("code").size() != 1))
	return;
	try {
	JSONObject result = new JSONObject().put("state", state)
	.put("code", code == null ? JSONObject.NULL : code)
	.put("error", uri.getQueryParameter("error") == null
	? JSONObject.NULL : "Google \ub85c\uadf8\uc778\uc744 \uc644\ub8cc\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
	// The page collects the result through authPeek.
	auth().edit().putString("result", result.toString()).commit();
	intent.setData(null);
	} catch (Exception ignored) {}
	}

	@Override protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	setIntent(intent);
	acceptAuth(intent);
	keepOpen(intent, false);
	event("rune:mobile-resume");
	}

	@Override protected void onActivityResult(int code, int result, Intent data) {
	super.onActivityResult(code, result, data);
	if (code == FILES && chooser != null) {
	chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
	chooser = null;
	}
	if (code == GRANT && grantReply != null) {
	JavaScriptReplyProxy reply = grantReply;
	grantReply = null;
	reply(reply, grantId, VaultStorage.publicReady(), null);
	}
		if (code == RELOCATE && relocateReply != null) {
		JavaScriptReplyProxy reply = relocateReply;
		String id = relocateId, key = relocateKey;
		relocateReply = null;
	if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
	reply(reply, id, null, new Exception("\uc120\ud0dd\uc744 \ucde8\uc18c\ud588\uc2b5\ub2c8\ub2e4."));
	return;
	}
Uri tree = data.getData();
	io.execute(() -> {
	try { reply(reply, id, vault.relocate(key, tree), null); }
	catch (Exception fault) { reply(reply, id, null, fault); }
});
return;
}
		if (code != TREE || pickerReply == null) return;
		JavaScriptReplyProxy reply = pickerReply;
String id = pickerId;
pickerReply = null;
if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
reply(reply, id, null, new Exception("\uc120\ud0dd\uc744 \ucde8\uc18c\ud588\uc2b5\ub2c8\ub2e4."));
return;
}
Uri tree = data.getData();
io.execute(() -> {
try {
// Keep read and write access to the folder across restarts.
int persisted = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
getContentResolver().takePersistableUriPermission(tree, persisted);
reply(reply, id, vault.open(tree), null);
} catch (Exception error) {
reply(reply, id, null, error);
}
});
}

	private void event(String name) {
	if (web != null) web.evaluateJavascript(
	"window.dispatchEvent(new Event(" + JSONObject.quote(name) + "))", null);
	}

@Override protected void onResume() {
super.onResume();
if (web == null) return; // never touch a dead view
web.onResume();
for (Map.Entry<String, List<String>> changed : VaultIo.drainChanged().entrySet()) {
try {
JSONObject detail = new JSONObject().put("key", changed.getKey())
.put("paths", new JSONArray(changed.getValue()));
web.evaluateJavascript("window.dispatchEvent(new CustomEvent('rune:vault-change',{detail:" + detail + "}))", null);
} catch (Exception ignored) {}
}
event("rune:mobile-resume");
	}

@Override protected void onPause() {
event("rune:mobile-pause");
super.onPause();
}

@Override public void onBackPressed() { handleBack(); }

private void handleBack() {
if (web == null) { super.onBackPressed(); return; }
// The app owns back inside its own UI: an open sheet closes, otherwise
// the page history steps, otherwise the app backgrounds. It is never
// destroyed by a stray back press.
web.evaluateJavascript("(()=>{if(window.runeBack&&window.runeBack())return true;const d=document.querySelector('dialog[open]');if(d){if(d.dispatchEvent(new Event('cancel',{cancelable:true})))d.close();return true;}return false;})()", consumed -> {
	if ("true".equals(consumed)) return;
	if (web.canGoBack()) { web.goBack(); return; }
	event("rune:mobile-pause");
	moveTaskToBack(true);
});
}

@Override protected void onDestroy() {
if (chooser != null) chooser.onReceiveValue(null);
// Close the vault on the io thread, after any queued work.
	if (vault != null) io.execute(vault::close);
	if (web != null) { web.destroy(); web = null; }
	FlowMedia.sink = null;
	FlowMedia.clear(this);
	super.onDestroy();
}
}

/*
 * Stand-in: a Robolectric shadow of WebView that hands androidx.webkit the class loader of the
 * renderer glue stand-in (SupportLibReflectionUtil), as the installed WebView package does on a
 * device, and keeps every script the app evaluates, so a run can read the events the app dispatches
 * (ShadowWebView keeps the last script's callback, for a run to answer as the page would).
 */
package org.chromium.support_lib_glue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RendererWebView extends ShadowWebView {
    /** Each evaluated script, in order. */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}

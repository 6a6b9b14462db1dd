/*
 * Stand-in for the WebView renderer's support-library glue, which the installed WebView supplies
 * on a device. Written for this project's runs under Robolectric: it reports the message-listener
 * feature, keeps each listener that androidx.webkit registers with its allowed origin rules, and
 * lets a run post a message as the page would and read what the app answers through the reply
 * proxy. No page is rendered and no script runs.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    private static final class Listener {
        final String[] origins;
        final InvocationHandler handler;

        Listener(String[] origins, InvocationHandler handler) {
            this.origins = origins;
            this.handler = handler;
        }
    }

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    /** Every message the app posted back through a reply proxy, in order. */
    public static final List<String> REPLIES = new ArrayList<>();

    /** Called by androidx.webkit through reflection, as on a device. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView": return provider((WebView) args[0]);
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            synchronized (LISTENERS) {
                Map<String, Listener> named = LISTENERS.computeIfAbsent(view, v -> new HashMap<>());
                switch (method.getName()) {
                    case "addWebMessageListener":
                        if (named.containsKey(args[0])) throw new IllegalArgumentException("already added: " + args[0]);
                        named.put((String) args[0], new Listener((String[]) args[1], (InvocationHandler) args[2]));
                        return null;
                    case "removeWebMessageListener": named.remove(args[0]); return null;
                    // Any other provider method throws here, where the WebView package's provider
                    // implements them.
                    default: throw new UnsupportedOperationException(method.getName());
                }
            }
        };
    }

    /** An origin rule is "scheme://host[:port]"; "*" allows every origin. */
    static boolean allowed(String[] rules, Uri origin) {
        String shown = origin.getScheme() + "://" + origin.getHost() + (origin.getPort() == -1 ? "" : ":" + origin.getPort());
        // Only "*" or an exact scheme, host and port match counts here, where androidx.webkit also
        // allows a host pattern starting with "*." to match subdomains.
        for (String rule : rules) if (rule.equals("*") || rule.equals(shown)) return true;
        return false;
    }

    /**
     * Posts `data` to the listener `name` of `view` as a frame of `origin` would; false when no such
     * listener is registered or its origin rules leave the frame out, as the renderer drops it then.
     */
    public static boolean post(WebView view, String name, String data, Uri origin, boolean mainFrame) {
        Listener listener;
        synchronized (LISTENERS) {
            Map<String, Listener> named = LISTENERS.get(view);
            listener = named == null ? null : named.get(name);
        }
        if (listener == null || !allowed(listener.origins, origin)) return false;
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                case "getSupportedFeatures": return new String[0];
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer[0] == null) peer[0] = ((java.util.concurrent.Callable<?>) args[0]).call();
                    return peer[0];
                case "postMessage":
                    synchronized (REPLIES) { REPLIES.add((String) args[0]); REPLIES.notifyAll(); }
                    return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(view, message, origin, mainFrame, reply);
        return true;
    }
}

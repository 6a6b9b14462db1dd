package com.solnolor.app;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Vault reads and writes for the widgets, made through the native {@link VaultStorage} by its
 * request method names.
 */
final class VaultIo {
    private VaultIo() {}

    /** One thread, so vault reads and writes from the widgets never overlap. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static VaultStorage storage;

    /**
     * Created on first use and then shared. Synchronized so two threads cannot each create one.
     */
    static synchronized VaultStorage storage(Context ctx) {
        if (storage == null) storage = new VaultStorage(ctx.getApplicationContext());
        return storage;
    }

    /** The open session's key, or null when none is restored. */
    static String currentKey(Context ctx) throws Exception {
        Object r = storage(ctx).request("restore", new JSONObject());
        // Any answer that is not an object means no session. An object without "key" throws rather
        // than returning null.
        return (r instanceof JSONObject) ? ((JSONObject) r).getString("key") : null;
    }

    static final class Text {
        /** Null when the file does not exist. */
        final String text;
        final String hash;

        Text(String text, String hash) {
            this.text = text;
            this.hash = hash;
        }
    }

    /** The whole file as text with its hash; a non-string answer means the file is too large. */
    static Text read(Context ctx, String key, String path) throws Exception {
        Object r = storage(ctx).request("readSmall", new JSONObject().put("key", key).put("path", path));
        // A missing file gives a null text and hash, so a later write sends a null expected
        // version.
        if (r == null || r == JSONObject.NULL) return new Text(null, null);
        if (!(r instanceof String)) throw new IOException("파일이 너무 큽니다: " + path);
        // Hash what was read, so a later write can pass it as the expected version.
        byte[] bytes = Base64.decode((String) r, Base64.DEFAULT);
        // The hash covers the raw bytes as stored, not the re-encoded string.
        return new Text(new String(bytes, StandardCharsets.UTF_8), VaultStorage.hash(new ByteArrayInputStream(bytes)));
    }

    /**
     * Writes the text, passing the hash it was read with as the expected version (null when there
     * is none), and records the path as changed for its vault.
     */
    static void write(Context ctx, String key, String path, String text, String expected) throws Exception {
        // The path is recorded only after the request returns. A write that throws, such as a
        // conflict, is never reported as changed.
        storage(ctx).request("writeSmall", new JSONObject()
                .put("key", key).put("path", path)
                .put("data", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("expected", expected == null ? JSONObject.NULL : expected));
        synchronized (changed) {
            Set<String> g = changed.get(key);
            if (g == null) changed.put(key, g = new LinkedHashSet<>());
            // A path written twice appears once, in the order of its first write.
            g.add(path);
        }
    }

    /** Whether `e` is the layer reporting that the file changed since it was read. */
    static boolean conflict(Exception e) {
        return e.getMessage() != null && e.getMessage().startsWith("FILE_CHANGED");
    }

    private static final Map<String, Set<String>> changed = new HashMap<>();

    /** Everything written since the last call, per vault. Cleared as it is returned. */
    static Map<String, List<String>> drainChanged() {
        synchronized (changed) {
            Map<String, List<String>> out = new HashMap<>();
            for (Map.Entry<String, Set<String>> e : changed.entrySet()) {
                out.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            // Copying and clearing under one lock means no write can land between them and be
            // lost.
            changed.clear();
            return out;
        }
    }
}

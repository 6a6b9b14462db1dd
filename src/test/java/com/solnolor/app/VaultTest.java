package com.solnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private Host host;

    @Before
    public void launch() throws Exception {
        Host.fresh();
        host = Host.launch();
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String sha(String text) throws Exception {
        return VaultStorage.hash(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Asks and gives the result, failing on an error. */
    private Object ok(String action, JSONObject input) throws Exception {
        JSONObject answer = host.ask(action, input);
        assertTrue(action + ": " + answer, answer.isNull("error"));
        return answer.get("result");
    }

    private String error(String action, JSONObject input) throws Exception {
        return host.ask(action, input).getString("error");
    }

    /** Picks `folder` in the system's folder picker; the answer to pick. */
    private JSONObject pick(File folder) throws Exception {
        folder.mkdirs();
        host.post(new JSONObject().put("id", "pick").put("action", "pick").toString());
        host.answer(Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri(folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return Host.settle().get(0);
    }

    private JSONObject key(String key) throws Exception {
        return new JSONObject().put("key", key);
    }

    @Test
    public void pickOpensTheFolderAndKeepsThePermission() throws Exception {
        JSONObject picked = pick(new File(storage, "Notes")).getJSONObject("result");
        assertEquals("Notes", picked.getString("name"));
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        host.post(new JSONObject().put("id", "a").put("action", "pick").toString());
        assertFalse(host.ask("pick", new JSONObject()).isNull("error"));
        host.answer(Activity.RESULT_CANCELED, null);
        assertFalse(Host.settle().get(0).isNull("error"));
    }

    @Test
    public void deviceVaultsMoveToDocumentsOnceGranted() throws Exception {
        JSONObject owner = new JSONObject().put("owner", "0123456789abcdef0123456789abcdef0123").put("name", "Work");
        JSONObject inside = (JSONObject) ok("managed", new JSONObject(owner.toString()).put("id", "vault-0001"));
        assertTrue(inside.getBoolean("managed"));
        assertFalse(inside.has("path"));
        ok("writeSmall", key(inside.getString("key")).put("path", "a.md").put("data", b64("x")).put("expected", JSONObject.NULL));
        assertFalse(((JSONObject) ok("storageStatus", new JSONObject())).getBoolean("ready"));
        host.post(new JSONObject().put("id", "g").put("action", "storageGrant").toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        host.answer(Activity.RESULT_OK, null);
        assertTrue(Host.settle().get(0).getBoolean("result"));
        JSONObject moved = (JSONObject) ok("managed", new JSONObject(owner.toString()).put("id", "vault-0001"));
        assertEquals("Documents/Rune/Work", moved.getString("path"));
        assertTrue(new File(storage, "Documents/Rune/Work/a.md").isFile());
        assertEquals(moved.getString("key"), ((JSONObject) ok("managed", new JSONObject(owner.toString()).put("id", "vault-0001"))).getString("key"));
        assertFalse(host.ask("managed", new JSONObject(owner.toString()).put("id", "../x")).isNull("error"));
    }

    @Test
    public void recentVaultsAreRememberedReopenedAndForgotten() throws Exception {
        String key = pick(new File(storage, "Notes")).getJSONObject("result").getString("key");
        ok("remember", key(key).put("name", "Notes"));
        JSONArray recent = (JSONArray) ok("recent", new JSONObject());
        assertEquals(key, recent.getJSONObject(0).getString("key"));
        assertEquals(key, ((JSONObject) ok("openRecent", key(key))).getString("key"));
        assertEquals(key, ((JSONObject) ok("restore", new JSONObject())).getString("key"));
        ok("forgetRecent", key(key));
        assertEquals(0, ((JSONArray) ok("recent", new JSONObject())).length());
        assertFalse(host.ask("openRecent", key(key)).isNull("error"));
    }

    @Test
    public void anOlderSingleTreeEntryMigrates() throws Exception {
        new File(storage, "Old").mkdirs();
        app.getSharedPreferences("vault", Context.MODE_PRIVATE).edit()
                .putString("tree", ExternalStorageProvider.treeUri(new File(storage, "Old")).toString()).commit();
        JSONArray recent = (JSONArray) ok("recent", new JSONObject());
        assertEquals("Old", recent.getJSONObject(0).getString("name"));
        assertEquals(recent.getJSONObject(0).getString("key"), ((JSONObject) ok("restore", new JSONObject())).getString("key"));
    }

    @Test
    public void listingKeepsTrackedFilesAndStatsThem() throws Exception {
        File root = new File(storage, "Notes");
        write(new File(root, "a.md"), "a");
        write(new File(root, "img/b.png"), "b");
        write(new File(root, "c.txt"), "c");
        write(new File(root, ".git/d.md"), "d");
        write(new File(root, "node_modules/e.md"), "e");
        write(new File(root, ".rune/history/f.md"), "f");
        write(new File(root, ".rune/data/g.json"), "g");
        String key = pick(root).getJSONObject("result").getString("key");
        JSONArray list = (JSONArray) ok("list", key(key));
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < list.length(); i++) names.add(list.getString(i));
        assertEquals("[.rune/data/g.json, a.md, img/b.png]", names.toString());
        assertEquals(false, ok("empty", key(key)));
        JSONObject hashes = (JSONObject) ok("hashes", key(key).put("paths", new JSONArray().put("a.md").put("img/b.png").put("zz.md")));
        assertEquals(sha("a"), hashes.getJSONObject("a.md").getString("h"));
        assertFalse(hashes.has("zz.md"));
        JSONObject stat = (JSONObject) ok("stat", key(key).put("paths", new JSONArray().put("a.md")));
        assertEquals(new File(root, "a.md").lastModified(), stat.getLong("a.md"));
    }

    @Test
    public void staleStagedFilesAreRemovedFromPlainFolders() throws Exception {
        String key = host.managed();
        File folder = new File(app.getFilesDir(), "account-vaults/0123456789abcdef0123456789abcdef0123/vault-0001");
        File stale = new File(folder, ".rune-write-new-1"), fresh = new File(folder, ".rune-write-new-2");
        write(stale, "s");
        write(fresh, "f");
        stale.setLastModified(System.currentTimeMillis() - 7_200_000);
        assertEquals(0, ((JSONArray) ok("list", key(key))).length());
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void readsSmallLargeAndInChunks() throws Exception {
        File root = new File(storage, "Notes");
        write(new File(root, "a.md"), "hello");
        StringBuilder big = new StringBuilder();
        while (big.length() <= VaultStorage.SMALL) big.append("0123456789abcdef");
        write(new File(root, "big.md"), big.toString());
        String key = pick(root).getJSONObject("result").getString("key");
        assertEquals(b64("hello"), ok("readSmall", key(key).put("path", "a.md")));
        assertTrue(((JSONObject) ok("readSmall", key(key).put("path", "big.md"))).getBoolean("large"));
        assertEquals(JSONObject.NULL, ok("readSmall", key(key).put("path", "none.md")));
        JSONObject start = (JSONObject) ok("readStart", key(key).put("path", "big.md"));
        String transfer = start.getString("transfer");
        assertEquals(big.length(), start.getLong("size"));
        StringBuilder read = new StringBuilder();
        for (long offset = 0; offset < big.length(); offset += 65536)
            read.append(new String(Base64.decode((String) ok("readChunk", new JSONObject().put("transfer", transfer).put("offset", offset)), 0), StandardCharsets.UTF_8));
        assertEquals(big.toString(), read.toString());
        assertFalse(host.ask("readChunk", new JSONObject().put("transfer", transfer).put("offset", big.length())).isNull("error"));
        assertFalse(host.ask("writeChunk", new JSONObject().put("transfer", transfer).put("offset", 0).put("data", b64("x"))).isNull("error"));
        ok("release", new JSONObject().put("transfer", transfer));
        assertFalse(host.ask("readChunk", new JSONObject().put("transfer", transfer).put("offset", 0)).isNull("error"));
    }

    private void writes(String key, File file) throws Exception {
        ok("writeSmall", key(key).put("path", "notes/a.md").put("data", b64("one")).put("expected", JSONObject.NULL));
        assertEquals("one", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(error("writeSmall", key(key).put("path", "notes/a.md").put("data", b64("two")).put("expected", sha("zzz"))).startsWith("FILE_CHANGED"));
        assertEquals("one", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        String id = (String) ok("writeStart", key(key).put("path", "notes/a.md").put("size", 6).put("expected", sha("one")));
        assertTrue(error("writeChunk", new JSONObject().put("transfer", id).put("offset", 3).put("data", b64("abc"))).length() > 0);
        ok("writeChunk", new JSONObject().put("transfer", id).put("offset", 0).put("data", b64("abc")));
        assertTrue(error("writeFinish", new JSONObject().put("transfer", id)).length() > 0);
        ok("writeChunk", new JSONObject().put("transfer", id).put("offset", 3).put("data", b64("def")));
        assertTrue(error("writeChunk", new JSONObject().put("transfer", id).put("offset", 6).put("data", b64("g"))).length() > 0);
        ok("writeFinish", new JSONObject().put("transfer", id));
        assertEquals("abcdef", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, file.getParentFile().list().length);
    }

    @Test
    public void writesReplaceSafelyInPickedFolders() throws Exception {
        File root = new File(storage, "Notes");
        writes(pick(root).getJSONObject("result").getString("key"), new File(root, "notes/a.md"));
    }

    @Test
    public void writesReplaceSafelyInDeviceVaults() throws Exception {
        writes(host.managed(), new File(app.getFilesDir(), "account-vaults/0123456789abcdef0123456789abcdef0123/vault-0001/notes/a.md"));
    }

    @Test
    public void anInterruptedReplaceIsCompletedAndTheOldCopyKept() throws Exception {
        File root = new File(storage, "Notes");
        String key = pick(root).getJSONObject("result").getString("key");
        write(new File(root, "a.md"), "new");
        write(new File(root, ".rune-write-old-t"), "theirs");
        new File(root, "a.md").renameTo(new File(root, ".rune-write-new-t"));
        write(new File(app.getFilesDir(), "vault-write-" + key + ".json"), new JSONObject().put("path", "a.md")
                .put("stage", ".rune-write-new-t").put("backup", ".rune-write-old-t").put("hash", sha("new"))
                .put("expected", sha("mine")).toString());
        assertEquals(b64("new"), ok("readSmall", key(key).put("path", "a.md")));
        File[] conflicts = new File(root, ".rune/conflicts").listFiles();
        assertEquals("theirs", new String(Files.readAllBytes(new File(conflicts[0], "content.md").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(root, ".rune-write-old-t").exists());
    }

    @Test
    public void anInterruptedReplaceWithoutItsStageRollsBack() throws Exception {
        File root = new File(storage, "Notes");
        String key = pick(root).getJSONObject("result").getString("key");
        write(new File(root, ".rune-write-old-t"), "old");
        write(new File(app.getFilesDir(), "vault-write-" + key + ".json"), new JSONObject().put("path", "a.md")
                .put("stage", ".rune-write-new-t").put("backup", ".rune-write-old-t").put("hash", sha("new"))
                .put("expected", sha("old")).toString());
        assertEquals(b64("old"), ok("readSmall", key(key).put("path", "a.md")));
        assertFalse(new File(root, ".rune/conflicts").exists());
    }

    @Test
    public void removeChecksTheHashAndPrunesEmptiedFolders() throws Exception {
        File root = new File(storage, "Notes");
        write(new File(root, "a/b/c.md"), "c");
        String key = pick(root).getJSONObject("result").getString("key");
        assertTrue(error("remove", key(key).put("path", "a/b/c.md").put("expected", sha("x"))).startsWith("FILE_CHANGED"));
        ok("remove", key(key).put("path", "a/b/c.md").put("expected", sha("c")));
        assertFalse(new File(root, "a").exists());
        assertTrue(root.isDirectory());
        assertEquals(true, ok("empty", key(key)));
    }

    @Test
    public void relocateMovesADeviceVaultIntoAPickedFolder() throws Exception {
        String key = host.managed();
        ok("writeSmall", key(key).put("path", "a.md").put("data", b64("x")).put("expected", JSONObject.NULL));
        host.post(new JSONObject().put("id", "r").put("action", "relocate").put("input", key(key)).toString());
        host.answer(Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri(storage)));
        assertTrue(Host.settle().get(0).getString("error").startsWith("PERMISSION"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        key = ((JSONObject) ok("managed", new JSONObject().put("owner", "0123456789abcdef0123456789abcdef0123").put("id", "vault-0001"))).getString("key");
        new File(storage, "Backup").mkdirs();
        host.post(new JSONObject().put("id", "r").put("action", "relocate").put("input", key(key)).toString());
        host.answer(Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri(new File(storage, "Backup"))));
        JSONObject moved = Host.settle().get(0).getJSONObject("result");
        assertEquals("Backup/vault-0001", moved.getString("path"));
        assertTrue(new File(storage, "Backup/vault-0001/a.md").isFile());
        assertEquals(moved.getString("key"), ((JSONObject) ok("managed", new JSONObject().put("owner", "0123456789abcdef0123456789abcdef0123").put("id", "vault-0001"))).getString("key"));
        String picked = pick(new File(storage, "Notes")).getJSONObject("result").getString("key");
        host.post(new JSONObject().put("id", "r").put("action", "relocate").put("input", key(picked)).toString());
        host.answer(Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri(new File(storage, "Backup"))));
        assertFalse(Host.settle().get(0).isNull("error"));
    }

    @Test
    public void pathsAreValidated() throws Exception {
        for (String bad : new String[] {"a//b.md", "/a.md", "a/", "./a.md", "a/../b.md", "a.", "a ", "con.md", "Lpt1", "a\\b.md", "a:b.md", "a\u0001.md", ""}) {
            try {
                VaultStorage.validPath(bad);
                throw new AssertionError(bad);
            } catch (java.io.IOException expected) {
            }
        }
        assertEquals("notes/a b.md", VaultStorage.validPath("notes/a b.md"));
    }
}

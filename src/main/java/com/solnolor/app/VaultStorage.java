/*
 * Serves a string-command API over vault folders, reached either as plain files or through Storage
 * Access Framework tree URIs, for listing, stat and hash lookups, reads, writes and removals. open
 * registers a root in the in-memory roots map under the hex SHA-256 of its URI string, and every
 * later command needs that key, so a folder must be opened before anything else works on it.
 * Replacements on tree roots pass through a journal in app-private storage, and recover finishes
 * or rolls back an interrupted one before the next list, read, write or remove. Large reads and
 * writes move in bounded chunks through Transfer records that stay in memory until release or
 * close. App-internal account vaults are moved once into a public Documents subfolder when
 * all-files access is granted, and the chosen location is kept in shared preferences under a home:
 * key.
 */
package com.solnolor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.AtomicFile;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Open roots and transfers live only in this object's maps, so keys and transfer ids are valid
 * only for this instance; a new instance must open a folder again before other commands accept its
 * key.
 */
final class VaultStorage {
    /**
     * Size cap of 64 MiB (67,108,864 bytes), enforced while hashing and copying and checked up
     * front by readSmall, readStart and writeStart.
     */
    static final long LIMIT = 64L * 1024 * 1024;
    /**
     * 256 KiB (262,144 bytes) threshold above which readSmall answers with a large flag instead of
     * inline data.
     */
    static final int SMALL = 256 * 1024;
    private final Context context;
    /**
     * Maps the hex SHA-256 of a root's URI string to its DocumentFile; filled by open, cleared for
     * one key by relocate and settle.
     */
    private final Map<String, DocumentFile> roots = new HashMap<>();
    /**
     * Active chunked transfers by random UUID; readStart and writeStart refuse a new one once 32
     * are held.
     */
    private final Map<String, Transfer> transfers = new HashMap<>();
    /**
     * file is a cache temp file; size is the bytes snapshotted for reads or the declared total for
     * writes; write separates the two directions so a chunk call cannot use the other kind; input
     * keeps the writeStart payload for writeFinish.
     */
    private static final class Transfer { File file; long size; boolean write; JSONObject input; }

    VaultStorage(Context context) { this.context = context; }

    private static IOException fail(String message) { return new IOException(message); }

    /**
     * Rules shared by every request path and by walk: rejects empty, over 1024 characters,
     * backslash, colon or control characters anywhere.
     */
    static String validPath(String path) throws IOException {
        if (path.isEmpty() || path.length() > 1024 || path.matches(".*[\\\\:\\p{Cntrl}].*")) throw fail("올바른 상대 경로가 필요합니다.");
        // The -1 limit keeps trailing empty parts, so "a/", "/a" and "a//b" all fail on an empty
        // segment. Reserved device names fail case-insensitively with or without an extension:
        // "notes/con.txt" is rejected, while "console.md" passes because the name must be exactly
        // CON followed by nothing or a dot.
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ")
                || part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?"))
                throw fail("지원하지 않는 파일 경로입니다.");
        }
        return path;
    }

    private static String hex(byte[] digest) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff keeps negative bytes to two hex digits, so byte -1 becomes "ff" rather
        // than a sign-extended value.
        for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return builder.toString();
    }

    /**
     * Consumes and closes the given stream and returns lowercase hex; a null stream, which
     * openInputStream can return, becomes an IOException instead of a NullPointerException.
     */
    static String hash(InputStream input) throws Exception {
        if (input == null) throw fail("파일을 읽을 수 없습니다.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream source = input) {
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                // The cap is checked per buffer, so a file just over 64 MiB fails after reading at
                // most one more 64 KiB buffer.
                if (total > LIMIT) throw fail("파일은 64 MB까지 지원합니다.");
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * file: URIs are opened directly; other URIs go through the content resolver, whose null
     * result is caught by hash and copy.
     */
    private InputStream input(DocumentFile file) throws IOException {
        if ("file".equals(file.getUri().getScheme())) return new FileInputStream(new File(file.getUri().getPath()));
        return context.getContentResolver().openInputStream(file.getUri());
    }
    /**
     * A missing file hashes to null, which check compares against a null expected value meaning
     * the path must not exist.
     */
    private String hash(DocumentFile file) throws Exception { return file == null ? null : hash(input(file)); }
    /**
     * All-files access through isExternalStorageManager exists from API level 30, so publicReady
     * tests the version before calling it.
     */
    static boolean publicSupported() { return Build.VERSION.SDK_INT >= 30; }
    static boolean publicReady() { return publicSupported() && Environment.isExternalStorageManager(); }
    /**
     * Canonical external storage root; displayPath is cut relative to it and relocate resolves
     * primary: tree ids against it.
     */
    private static File storage() throws IOException { return Environment.getExternalStorageDirectory().getCanonicalFile(); }
    private static File publicBase() throws IOException {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Rune").getCanonicalFile();
    }
    /**
     * Folders under this app-private directory are treated as managed account vaults that open may
     * move to public storage.
     */
    private File internalBase() throws IOException { return new File(context.getFilesDir(), "account-vaults").getCanonicalFile(); }
    /**
     * Strict-descendant test by string prefix with a separator appended: the root itself is not
     * under itself, and "/a/bc" is not under "/a/b". Callers pass canonical files so the prefixes
     * compare like for like.
     */
    private static boolean under(File path, File root) { return path.getPath().startsWith(root.getPath() + File.separator); }

    private SharedPreferences prefs() { return context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

    /**
     * Exact string comparison against every stored home: value, so it matches only the canonical
     * paths that toPublic and relocate record.
     */
    private boolean isHome(File path) {
        for (Map.Entry<String, ?> item : prefs().getAll().entrySet()) {
            if (item.getKey().startsWith("home:") && path.getPath().equals(item.getValue()))
                return true;
        }
        return false;
    }

    /**
     * Any failure, such as a missing file or invalid JSON, yields an empty object, so optString
     * callers fall back to their defaults.
     */
    private static JSONObject manifest(File folder) {
        File file = new File(folder, ".rune/vault.json");
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(input, bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception error) { return new JSONObject(); }
    }

    /**
     * A missing or unreadable folder lists as null and counts as having no files.
     */
    private static boolean hasFiles(File folder) {
        String[] names = folder.list();
        return names != null && names.length > 0;
    }

    /**
     * Replaces reserved characters with underscores, trims, strips leading dots and trailing dots
     * or spaces, and caps at 80 characters. Example: "  ..My:Vault. " becomes "..My_Vault." after
     * replace and trim, then "My_Vault" after both strips; a name reduced to empty returns
     * fallback.
     */
    private static String folderName(String name, String fallback) {
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .trim().replaceAll("^\\.+", "").replaceAll("[. ]+$", "");
        if (clean.length() > 80) clean = clean.substring(0, 80).trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * Recursive copy that merges into an existing target directory; each file is synced and its
     * copied length compared with the source before moving on.
     */
    private static void copyTree(File source, File target) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) throw fail("폴더를 만들지 못했습니다: " + target.getName());
        File[] children = source.listFiles();
        if (children == null) throw fail("폴더 목록을 읽지 못했습니다: " + source.getName());
        for (File child : children) {
            File copied = new File(target, child.getName());
            if (child.isDirectory()) {
                copyTree(child, copied);
            } else {
                try (InputStream input = new FileInputStream(child); FileOutputStream output = new FileOutputStream(copied)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    // Syncing before the size check puts the copy on disk before moveTree deletes
                    // the source.
                    output.getFD().sync();
                }
                if (copied.length() != child.length())
                    throw fail("옮긴 파일의 크기가 다릅니다: " + child.getName());
            }
        }
    }

    /**
     * Best effort: failed deletes are ignored and the walk continues, so leftovers can remain.
     */
    private static void deleteTree(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteTree(child);
                else child.delete();
            }
        }
        folder.delete();
    }

    /**
     * A plain rename is tried first, but only when the target does not yet exist; if it fails, for
     * example across mount points, the tree is copied and then the source deleted. A partial copy
     * is removed on failure so the source stays the only complete version.
     */
    private static void moveTree(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw fail("폴더를 만들지 못했습니다: " + parent.getName());
        if (!target.exists() && source.renameTo(target)) return;
        // An existing but empty target is accepted and filled by the copy.
        if (target.exists() && hasFiles(target))
            throw fail("옮길 자리에 이미 파일이 있습니다: " + target.getName());
        try {
            copyTree(source, target);
        } catch (IOException error) {
            deleteTree(target);
            throw error;
        }
        deleteTree(source);
    }

    /**
     * Registers the folder under its own URI key just long enough for recover to settle a pending
     * journal; the journal file name contains that key, and after the folder moves its URI and
     * therefore its key change, so the journal would no longer be found.
     */
    private void settle(File folder) throws Exception {
        DocumentFile root = DocumentFile.fromFile(folder);
        String vault = hash(new ByteArrayInputStream(root.getUri().toString().getBytes(StandardCharsets.UTF_8)));
        roots.put(vault, root);
        try {
            recover(vault);
        } finally {
            roots.remove(vault);
        }
    }

    /**
     * Returns null without all-files access, and the saved home unchanged if this slot was already
     * moved. Otherwise it chooses a public folder, moves any content there and records it under
     * home:<slot>.
     */
    private File toPublic(File folder, String fallbackName) throws Exception {
        if (!publicReady()) return null;
        String slot = folder.getName();
        String saved = prefs().getString("home:" + slot, null);
        if (saved != null) return new File(saved);
        File base = publicBase();
        if (!base.isDirectory() && !base.mkdirs())
            throw fail("Documents/Rune 폴더를 만들지 못했습니다.");
        boolean active = folder.isDirectory() && hasFiles(folder);
        File home = null;
        String fallback = fallbackName == null ? "" : fallbackName;
        // Existing public folders are scanned for a manifest id equal to the slot only when the
        // internal folder is empty, so internal content is never merged into a reused folder.
        File[] children = active ? null : base.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                if (slot.equals(manifest(child).optString("id"))) { home = child; break; }
            }
        }
        if (home == null) {
            // The label comes from the manifest name, else fallbackName, else the slot. If "Notes"
            // already holds files, the loop tries "Notes 2", then "Notes 3", until a missing or
            // empty folder is found.
            String label = folderName(manifest(folder).optString("name", fallback), slot);
            home = new File(base, label);
            int number = 2;
            while (home.exists() && hasFiles(home)) home = new File(base, label + " " + number++);
        }
        if (active) {
            // Pending journal work is settled while the folder still has its internal URI, then
            // the whole tree is moved.
            settle(folder);
            moveTree(folder, home);
        } else if (!home.isDirectory() && !home.mkdirs()) {
            throw fail("보관함 폴더를 만들지 못했습니다.");
        }
        // commit is synchronous and its result is checked; the canonical path is stored so isHome
        // and later lookups match exactly.
        if (!prefs().edit().putString("home:" + slot, home.getCanonicalPath()).commit())
            throw fail("보관함 위치를 저장하지 못했습니다.");
        return home.getCanonicalFile();
    }

    JSONObject open(Uri uri) throws Exception {
        return open(uri, null);
    }

    /**
     * file: URIs are canonicalized; an internal account vault is marked managed and moved public
     * when possible, and stays in place when toPublic returns null.
     */
    JSONObject open(Uri uri, String fallbackName) throws Exception {
        DocumentFile root;
        String displayPath = null;
        boolean managed = false;
        if ("file".equals(uri.getScheme())) {
            File folder = new File(uri.getPath()).getCanonicalFile();
            if (under(folder, internalBase())) {
                managed = true;
                File home = toPublic(folder, fallbackName);
                if (home != null) folder = home.getCanonicalFile();
            }
            // Any folder not inside internal storage must sit under the external storage root and
            // needs all-files access; the "PERMISSION:" prefix sets these failures apart from
            // others in the message text.
            if (!under(folder, internalBase())) {
                File base = storage();
                if (!under(folder, base)) throw fail("잘못된 보관함 경로입니다.");
                if (!publicReady()) throw fail("PERMISSION: 휴대폰 폴더의 보관함을 열려면 Rune 의 '모든 파일 접근'을 다시 허용해 주세요.");
                if (!managed) managed = isHome(folder);
                // A missing folder is recreated only for managed vaults; an unmanaged folder that
                // no longer exists is an error.
                if (!folder.isDirectory() && (!managed || !folder.mkdirs()))
                    throw fail("보관함 폴더가 없습니다: " + folder.getPath());
                // Relative path below the storage root: with root "/storage/emulated/0" and folder
                // "/storage/emulated/0/Documents/X" this yields "Documents/X".
                displayPath = folder.getPath().substring(base.getPath().length() + 1);
            }
            root = DocumentFile.fromFile(folder);
        } else root = DocumentFile.fromTreeUri(context, uri);
        // The same read and write test applies to both root kinds; fromTreeUri may return null for
        // an unusable tree URI.
        if (root == null || !root.isDirectory() || !root.canRead() || !root.canWrite())
            throw fail("PERMISSION: 보관함 폴더의 읽기·쓰기 권한을 다시 허용해 주세요.");
        // The key is derived from the final root URI, so the same folder always maps to the same
        // key and journal file, and a moved folder gets a new one.
        String key = hash(new ByteArrayInputStream(root.getUri().toString().getBytes(StandardCharsets.UTF_8)));
        roots.put(key, root);
        // Any interrupted replacement is resolved before the key is handed back to the caller.
        recover(key);
        JSONObject result = new JSONObject().put("name", root.getName()).put("key", key);
        if (managed) result.put("managed", true);
        if (displayPath != null) result.put("path", displayPath);
        return result;
    }

    /**
     * Only plain-file roots can move, and only into a folder picked from the primary external
     * storage volume; the picked tree id is mapped to a real path, e.g. "primary:Documents"
     * becomes <storage root>/Documents, and the vault keeps its folder name there.
     */
    JSONObject relocate(String key, Uri uri) throws Exception {
        if (!publicReady()) throw fail("PERMISSION: 보관함을 옮기려면 Rune 의 '모든 파일 접근'을 허용해 주세요.");
        DocumentFile old = root(key);
        if (!"file".equals(old.getUri().getScheme())) throw fail("직접 고른 폴더의 보관함은 옮길 수 없습니다.");
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())
            || treeId == null || !treeId.startsWith("primary:"))
            throw fail("휴대폰 내부 저장소의 폴더를 골라 주세요.");
        File source = new File(old.getUri().getPath()).getCanonicalFile();
        File parent = new File(storage(), treeId.substring("primary:".length()));
        File target = new File(parent, source.getName()).getCanonicalFile();
        // Picking the folder the vault already sits in just reopens it.
        if (target.equals(source)) return open(Uri.fromFile(source));
        if (under(target, source)) throw fail("보관함 안으로는 옮길 수 없습니다.");
        if (target.exists() && hasFiles(target))
            throw fail("고른 폴더에 같은 이름(" + source.getName() + ")의 폴더가 이미 있습니다.");
        // Recover runs before the move because its journal is keyed by the old URI and would be
        // orphaned afterwards.
        recover(key);
        String slot = null;
        Map<String, ?> entries = prefs().getAll();
        // Finds the home: entry that points at the source, so it can be repointed at the new
        // location after the move.
        for (Map.Entry<String, ?> item : entries.entrySet()) {
            if (item.getKey().startsWith("home:") && source.getPath().equals(item.getValue())) slot = item.getKey();
        }
        moveTree(source, target);
        // The old key is dropped from roots and from the recent list; the final open registers the
        // new key.
        roots.remove(key);
        SharedPreferences.Editor edit = prefs().edit();
        if (slot != null) edit.putString(slot, target.getPath());
        JSONArray older = recentFolders();
        JSONArray rest = new JSONArray();
        for (int index = 0; index < older.length(); index++) {
            if (!key.equals(older.getJSONObject(index).getString("key")))
                rest.put(older.getJSONObject(index));
        }
        if (!edit.putString("recent", rest.toString()).commit())
            throw fail("보관함 위치를 저장하지 못했습니다.");
        return open(Uri.fromFile(target));
    }

    /**
     * Throws when the key was never opened in this instance, which is how every command verifies
     * its key.
     */
    private DocumentFile root(String key) throws IOException {
        DocumentFile root = roots.get(key);
        if (root == null) throw fail("보관함을 다시 연결해 주세요.");
        return root;
    }

    private static boolean plain(DocumentFile parent) { return "file".equals(parent.getUri().getScheme()); }

    /**
     * Plain roots use a direct File lookup. Tree roots scan the full listing, because providers
     * can hold two children with the same name, which is refused rather than picking one.
     */
    private DocumentFile child(DocumentFile parent, String name) throws IOException {
        if (plain(parent)) {
            File file = new File(parent.getUri().getPath(), name);
            return file.exists() ? DocumentFile.fromFile(file) : null;
        }
        DocumentFile found = null;
        for (DocumentFile child : children(parent)) {
            if (name.equals(child.getName())) {
                if (found != null) throw fail("같은 이름의 파일이 두 개 있습니다: " + name);
                found = child;
            }
        }
        return found;
    }

    /**
     * For tree roots the child document ids are queried first and then compared with listFiles; a
     * count or id mismatch means the folder changed between the two reads, so an error is thrown
     * instead of an inconsistent listing.
     */
    private DocumentFile[] children(DocumentFile parent) throws IOException {
        if ("file".equals(parent.getUri().getScheme())) {
            File folder = new File(parent.getUri().getPath());
            File[] files = folder.listFiles();
            if (files == null) throw fail("폴더 목록을 읽지 못했습니다. 삭제를 전송하지 않습니다.");
            DocumentFile[] result = new DocumentFile[files.length];
            for (int index = 0; index < files.length; index++) result[index] = DocumentFile.fromFile(files[index]);
            return result;
        }
        Set<String> expected = new HashSet<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parent.getUri(), DocumentsContract.getDocumentId(parent.getUri()));
        try (Cursor cursor = context.getContentResolver().query(
            childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
            null, null, null)) {
            if (cursor == null) throw fail("폴더 목록을 읽지 못했습니다. 삭제를 전송하지 않습니다.");
            while (cursor.moveToNext()) {
                expected.add(cursor.getString(0));
                // Caps a single folder at 50,000 entries while still reading the cursor.
                if (expected.size() > 50000) throw fail("폴더의 파일이 너무 많습니다.");
            }
        }
        DocumentFile[] children = parent.listFiles();
        if (children.length != expected.size()) throw fail("폴더를 읽는 동안 내용이 바뀌었습니다. 다시 시도해 주세요.");
        for (DocumentFile child : children) {
            // remove also consumes each id, so every listed child must match a distinct queried
            // id.
            if (!expected.remove(DocumentsContract.getDocumentId(child.getUri())))
                throw fail("폴더 목록을 다시 읽어야 합니다.");
        }
        return children;
    }

    /**
     * Walks every segment except the last. With create, missing folders are made; without it, a
     * missing folder returns null. A segment that is a file throws. For "a/b/c.md" the result is
     * folder b.
     */
    private DocumentFile parent(String key, String raw, boolean create) throws IOException {
        String[] parts = validPath(raw).split("/");
        DocumentFile current = root(key);
        for (int index = 0; index < parts.length - 1; index++) {
            DocumentFile child = child(current, parts[index]);
            if (child == null && create) child = current.createDirectory(parts[index]);
            if (child == null) return null;
            if (!child.isDirectory()) throw fail("폴더가 필요한 경로입니다: " + raw);
            current = child;
        }
        return current;
    }

    /**
     * Last segment: "a/b/c.md" gives "c.md"; with no slash lastIndexOf returns -1 and the whole
     * string is returned.
     */
    private static String name(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    /**
     * Null when the file or any of its parent folders is missing.
     */
    private DocumentFile find(String key, String path) throws IOException {
        DocumentFile parent = parent(key, path, false);
        return parent == null ? null : child(parent, name(path));
    }

    /**
     * Batched lookup for stat and hashes: each tree listing is cached by its prefix, "" for the
     * root and "a/" for folder a, so many paths in one folder list it once. Plain roots delegate
     * to find. Unlike child, the first name match wins without a duplicate check.
     */
    private DocumentFile lookup(String key, String path, Map<String, DocumentFile[]> listings) throws IOException {
        DocumentFile current = root(key);
        if (plain(current)) return find(key, path);
        String[] parts = path.split("/");
        String parentKey = "";
        for (int index = 0; index < parts.length; index++) {
            DocumentFile[] children = listings.get(parentKey);
            if (children == null) {
                children = children(current);
                listings.put(parentKey, children);
            }
            DocumentFile found = null;
            for (DocumentFile child : children) {
                if (parts[index].equals(child.getName())) { found = child; break; }
            }
            // The last segment may be a file or folder; an intermediate segment that is not a
            // folder means the path does not exist.
            if (found == null || index == parts.length - 1) return found;
            if (!found.isDirectory()) return null;
            current = found;
            parentKey += parts[index] + "/";
        }
        return null;
    }

    /**
     * Compares the current content hash with the caller's expected hash; null expected means the
     * path must be absent. A mismatch throws "FILE_CHANGED:" with the path.
     */
    private void check(String key, String path, String expected) throws Exception {
        if (!Objects.equals(hash(find(key, path)), expected)) throw fail("FILE_CHANGED: " + path);
    }

    /**
     * Streams the data without closing either side and returns the byte count; exceeding the cap
     * throws after a partial write.
     */
    private static long copy(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) throw fail("파일 스트림을 열지 못했습니다.");
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > LIMIT) throw fail("파일은 64 MB까지 지원합니다.");
            output.write(buffer, 0, read);
        }
        output.flush();
        return total;
    }

    /**
     * Refuses an existing name. On plain folders createNewFile also fails if the file appeared
     * meanwhile; tree folders use createFile with a generic binary type. Provider descriptors are
     * opened with "rwt" so any existing content is truncated.
     */
    private DocumentFile create(DocumentFile parent, String name, InputStream source) throws Exception {
        if (child(parent, name) != null) throw fail("FILE_CHANGED: " + name);
        DocumentFile file;
        if ("file".equals(parent.getUri().getScheme())) {
            File item = new File(parent.getUri().getPath(), name);
            if (!item.createNewFile()) throw fail("FILE_CHANGED: " + name);
            file = DocumentFile.fromFile(item);
        } else file = parent.createFile("application/octet-stream", name);
        if (file == null) throw fail("파일을 만들지 못했습니다: " + name);
        try {
            if ("file".equals(file.getUri().getScheme())) {
                try (FileOutputStream output = new FileOutputStream(new File(file.getUri().getPath()))) {
                    copy(source, output);
                    output.getFD().sync();
                }
            } else {
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(file.getUri(), "rwt");
                if (descriptor == null) throw fail("파일을 쓰지 못했습니다.");
                try (FileOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                    copy(source, output);
                    // A provider descriptor that cannot be synced does not fail the write.
                    try { output.getFD().sync(); } catch (SyncFailedException ignored) {}
                }
            }
        } finally {
            // Once the file exists, the source stream is closed whether or not the copy completes.
            if (source != null) source.close();
        }
        return file;
    }

    /**
     * root validates that the key is open; the journal lives in app-private files outside the
     * vault, one per key, and AtomicFile keeps a half-written journal from replacing a complete
     * one.
     */
    private AtomicFile journal(String key) throws IOException {
        root(key);
        return new AtomicFile(new File(context.getFilesDir(), "vault-write-" + key + ".json"));
    }

    private void saveJournal(String key, JSONObject data) throws Exception {
        AtomicFile journal = journal(key);
        // failWrite discards a partial write so the previous journal, if any, stays readable.
        FileOutputStream stream = journal.startWrite();
        try {
            stream.write(data.toString().getBytes(StandardCharsets.UTF_8));
            journal.finishWrite(stream);
        } catch (Exception error) {
            journal.failWrite(stream);
            throw error;
        }
    }

    /**
     * Copies a file into .rune/conflicts/<millis>-<uuid>/ as content.md for Markdown paths or
     * content.bin otherwise, next to an entry.json naming the original path, the copy and the
     * time. Both names are fresh, and walk lists the conflicts folder because tracked includes it.
     */
    private void preserve(String key, String path, DocumentFile source) throws Exception {
        if (source == null) return;
        String folder = ".rune/conflicts/" + System.currentTimeMillis() + "-" + UUID.randomUUID();
        String bodyPath = folder + "/content" + (path.endsWith(".md") ? ".md" : ".bin");
        create(parent(key, bodyPath, true), name(bodyPath), input(source));
        JSONObject entry = new JSONObject().put("original", path).put("content", bodyPath)
            .put("at", System.currentTimeMillis()).put("reason", "앱이 저장 중 종료되어 복구한 사본입니다. 원본 파일은 유지했습니다.");
        create(parent(key, folder + "/entry.json", true), "entry.json",
            new ByteArrayInputStream(entry.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // Completes or rolls back a replacement that was interrupted, based on the saved journal.
    private void recover(String key) throws Exception {
        // The journal holds the target path, the stage and backup names, the new content hash and
        // the expected prior hash.
        AtomicFile file = journal(key);
        if (!file.getBaseFile().exists()) return;
        JSONObject data = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        String path = data.getString("path");
        DocumentFile parent = parent(key, path, false);
        if (parent == null) throw fail("저장 복구를 위해 보관함 폴더를 다시 연결해 주세요.");
        DocumentFile target = child(parent, name(path));
        DocumentFile stage = child(parent, data.getString("stage"));
        DocumentFile backup = child(parent, data.getString("backup"));
        String expected = data.isNull("expected") ? null : data.getString("expected");
        // Target gone with a matching stage means the crash came after the old file was moved
        // aside: the rename is finished. If that rename fails, the backup is put back before
        // throwing.
        if (target == null && stage != null && data.getString("hash").equals(hash(stage))) {
            if (!stage.renameTo(name(path))) {
                if (backup != null) backup.renameTo(name(path));
                throw fail("이 폴더는 안전한 파일 교체를 지원하지 않습니다. 기기의 다른 폴더를 선택해 주세요.");
            }
            target = stage; stage = null;
        } else if (target == null && backup != null) {
            if (!backup.renameTo(name(path))) throw fail("이전 파일을 복구하지 못했습니다. 폴더 권한을 확인해 주세요.");
            target = backup; backup = null;
        }
        // With neither, the journal is left in place so a later call can retry.
        if (target == null) throw fail("중단된 저장의 원본을 찾지 못했습니다. 복구 기록을 보존했습니다.");
        // A stage left next to an existing target never replaced it; its content is kept under
        // conflicts before deletion.
        if (stage != null) {
            preserve(key, path, stage);
            if (!stage.delete()) throw fail("임시 파일 정리를 다시 시도해 주세요.");
        }
        if (backup != null) {
            // Example: a crash after the stage rename but before cleanup leaves a backup equal to
            // expected and a target equal to the journal hash, so the backup is simply deleted;
            // any other combination keeps the backup under conflicts.
            if (!Objects.equals(hash(backup), expected) || !Objects.equals(hash(target), data.getString("hash")))
                preserve(key, path, backup);
            if (!backup.delete()) throw fail("이전 파일 정리를 다시 시도해 주세요.");
        }
        // Reached only after every cleanup step succeeded; any earlier throw leaves the journal
        // for the next attempt.
        file.delete();
    }

    private void write(String key, String path, File source, String expected) throws Exception {
        // Pending recovery runs and the caller's expected hash is checked before anything is
        // staged.
        recover(key);
        check(key, path, expected);
        DocumentFile parent = parent(key, path, true);
        if (plain(parent)) {
            // Plain folders use replace, where one rename replaces the target and no journal is
            // needed.
            replace(key, path, new File(parent.getUri().getPath()), source, expected);
            return;
        }
        String token = UUID.randomUUID().toString(), stageName = ".rune-write-new-" + token;
        String backupName = ".rune-write-old-" + token;
        // The ".rune-write-" prefix makes walk skip the stage and backup in listings.
        DocumentFile stage = create(parent, stageName, new FileInputStream(source));
        String wanted = hash(new FileInputStream(source));
        // Until the journal is saved, a failed check deletes the stage itself: walk() cleans stages
        // only on direct-file roots.
        if (!wanted.equals(hash(stage))) { stage.delete(); throw fail("저장한 파일의 무결성을 확인하지 못했습니다."); }
        // Checked again after the upload because the target may have changed while the stage was
        // written.
        try { check(key, path, expected); } catch (Exception error) { stage.delete(); throw error; }
        // From here on a crash leaves every file named in the journal, so recover can resolve it.
        saveJournal(key, new JSONObject().put("path", path).put("stage", stageName)
            .put("backup", backupName).put("hash", wanted)
            .put("expected", expected == null ? JSONObject.NULL : expected));
        DocumentFile current = child(parent, name(path));
        // current's DocumentFile now refers to the backup name.
        if (current != null && !current.renameTo(backupName)) throw fail("이 폴더에서 파일을 안전하게 교체할 수 없습니다.");
        // If something reappeared at the name, the journal stays; the next recover keeps the
        // newcomer and files the staged and old copies under conflicts.
        if (child(parent, name(path)) != null) throw fail("FILE_CHANGED: " + path);
        // recover runs at once, retrying the stage rename and otherwise restoring the backup.
        if (!stage.renameTo(name(path))) { recover(key); throw fail("파일 교체를 완료하지 못했습니다. 다시 저장해 주세요."); }
        // Confirms the rename kept the exact name and that the content still matches what was
        // uploaded.
        if (!name(path).equals(stage.getName()) || !wanted.equals(hash(stage))) throw fail("파일 교체 결과를 확인하지 못했습니다.");
        if (current != null) {
            // A backup that no longer equals expected was changed after the check, so it is kept
            // under conflicts before being deleted.
            if (!Objects.equals(hash(current), expected)) preserve(key, path, current);
            if (!current.delete()) throw fail("이전 파일 정리를 다시 시도해 주세요.");
        }
        journal(key).delete();
    }

    /**
     * Stages beside the target in the same folder so the final rename stays on one filesystem,
     * where it replaces an existing target in a single step; the finally removes the stage
     * whenever the rename did not happen.
     */
    private void replace(String key, String path, File folder, File source, String expected) throws Exception {
        File staged = new File(folder, ".rune-write-new-" + UUID.randomUUID());
        try {
            try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(staged)) {
                copy(input, output);
                output.getFD().sync();
            }
            // Both files are re-read and hashed, so a short or corrupted stage is caught before it
            // replaces anything.
            if (!hash(new FileInputStream(source)).equals(hash(new FileInputStream(staged))))
                throw fail("저장한 파일의 무결성을 확인하지 못했습니다.");
            check(key, path, expected);
            File target = new File(folder, name(path));
            if (!staged.renameTo(target)) throw fail("파일 교체를 완료하지 못했습니다. 다시 저장해 주세요.");
            // Stamps the replaced file with the current time, which stat and hashes report as its
            // modification time.
            target.setLastModified(System.currentTimeMillis());
        } finally {
            if (staged.exists()) staged.delete();
        }
    }

    /**
     * Whitelist: image, PDF and Markdown extensions in any case, plus fixed folders and files
     * under attachments/ and .rune/. Example: "notes/a.MD" and "attachments/x.txt" match,
     * "notes/a.txt" does not.
     */
    private boolean tracked(String path) {
        return path.matches("(?i).*\\.(md|png|jpg|jpeg|webp|gif|avif|svg|pdf)$")
            || path.startsWith("attachments/") || path.startsWith(".rune/data/")
            || path.startsWith(".rune/settings/") || path.startsWith(".rune/modes/")
            || path.startsWith(".rune/themes/") || path.startsWith(".rune/snippets/")
            || path.equals(".rune/modes.json") || path.equals(".rune/appearance.json")
            || path.startsWith(".rune/extensions/") || path.startsWith(".rune/conflicts/");
    }

    private void walk(DocumentFile parent, String prefix, int depth, JSONArray list) throws Exception {
        // The root is depth 0, so folders nested 32 levels below it are still read.
        if (depth > 32) throw fail("폴더 깊이는 32단계까지 지원합니다.");
        if (!parent.canRead()) throw fail("PERMISSION: 폴더를 읽을 수 없습니다.");
        for (DocumentFile child : children(parent)) {
            String name = child.getName();
            if (name == null) continue;
            // Staged and backup files are never listed; on plain roots a staged new file older
            // than one hour (3,600,000 ms) is deleted as left over.
            if (name.startsWith(".rune-write-")) {
                if (plain(child) && name.startsWith(".rune-write-new-")
                    && child.lastModified() < System.currentTimeMillis() - 3600000L)
                    child.delete();
                continue;
            }
            String path = prefix + name;
            if (child.isDirectory()) {
                // Hidden folders other than .rune are skipped, as are node_modules, .rune/history
                // and .rune/local.
                if ((name.startsWith(".") && !name.equals(".rune")) || name.equals("node_modules")
                    || path.equals(".rune/history") || path.equals(".rune/local")) continue;
                walk(child, path + "/", depth + 1, list);
            } else if (tracked(path)) list.put(validPath(path));
            if (list.length() > 50000) throw fail("한 보관함은 50,000개 파일까지 지원합니다.");
        }
    }

    /**
     * Returns the stored recent list, or builds a one-entry list from the single "tree" URI with
     * lastOpened 0. The built list is not saved; the next commit of "recent" by remember or
     * forgetRecent persists it.
     */
    private JSONArray recentFolders() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
        String stored = preferences.getString("recent", null);
        if (stored != null) return new JSONArray(stored);
        JSONArray migrated = new JSONArray();
        String legacy = preferences.getString("tree", null);
        if (legacy != null) {
            DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(legacy));
            if (root != null) {
                String uri = root.getUri().toString();
                String key = hash(new ByteArrayInputStream(uri.getBytes(StandardCharsets.UTF_8)));
                migrated.put(new JSONObject().put("key", key)
                    .put("name", root.getName() == null ? "보관함" : root.getName())
                    .put("uri", uri).put("lastOpened", 0));
            }
        }
        return migrated;
    }

    Object request(String command, JSONObject payload) throws Exception {
        String key;
        switch (command) {
            case "storageStatus": return new JSONObject().put("supported", publicSupported())
                .put("ready", publicReady()).put("base", "Documents/Rune");
            // owner must be 36 hex digits and dashes and id 8 to 80 letters, digits, underscores
            // or dashes, so each forms a single path segment without separators or dots. The home:
            // entry is looked up by vault id alone; without one, the internal folder is created
            // and open may move it public using the given name.
            case "managed": {
                String accountId = payload.getString("owner"), vaultId = payload.getString("id");
                if (!accountId.matches("(?i)[0-9a-f-]{36}") || !vaultId.matches("[A-Za-z0-9_-]{8,80}"))
                    throw fail("잘못된 계정 보관함입니다.");
                File internal = new File(new File(new File(context.getFilesDir(), "account-vaults"),
                    accountId), vaultId);
                String saved = prefs().getString("home:" + vaultId, null);
                if (saved != null) return open(Uri.fromFile(new File(saved)));
                if (!internal.isDirectory() && !internal.mkdirs())
                    throw fail("기기에 보관함을 만들지 못했습니다.");
                String label = payload.optString("name", null);
                return open(Uri.fromFile(internal), label);
            }
            case "recent": return recentFolders();
            // Reopens by the URI stored for the key, so a vault that has since moved is reached
            // only through its new entry.
            case "openRecent": {
                String wanted = payload.optString("key"); JSONArray recent = recentFolders();
                for (int index = 0; index < recent.length(); index++) {
                    JSONObject item = recent.getJSONObject(index);
                    if (wanted.equals(item.getString("key"))) return open(Uri.parse(item.getString("uri")));
                }
                throw fail("최근 보관함에 없는 폴더입니다. 폴더를 다시 선택해 주세요.");
            }
            case "forgetRecent": {
                String wanted = payload.optString("key"); JSONArray recent = recentFolders();
                JSONArray kept = new JSONArray();
                for (int index = 0; index < recent.length(); index++) {
                    JSONObject item = recent.getJSONObject(index);
                    if (!wanted.equals(item.getString("key"))) kept.put(item);
                }
                if (!context.getSharedPreferences("vault", Context.MODE_PRIVATE)
                    .edit().putString("recent", kept.toString()).commit())
                    throw fail("보관함 목록을 저장하지 못했습니다.");
                return null;
            }
            // Puts this key first, drops older entries with the same key and keeps at most 20 in
            // total; with 25 stored entries the result holds the new one plus the first 19 others.
            // The "tree" value is also updated for restore.
            case "remember": {
                DocumentFile root = root(payload.optString("key"));
                String wanted = payload.optString("key"), name = payload.optString("name", root.getName());
                JSONArray recent = new JSONArray().put(new JSONObject().put("key", wanted)
                    .put("name", name).put("uri", root.getUri().toString())
                    .put("lastOpened", System.currentTimeMillis()));
                JSONArray existing = recentFolders();
                for (int index = 0; index < existing.length() && recent.length() < 20; index++) {
                    JSONObject item = existing.getJSONObject(index);
                    if (!wanted.equals(item.getString("key"))) recent.put(item);
                }
                if (!context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit()
                    .putString("tree", root.getUri().toString()).putString("recent", recent.toString()).commit())
                    throw fail("보관함 연결을 저장하지 못했습니다.");
                return null;
            }
            // Reopens the last remembered root; null when none was saved.
            case "restore": String remembered = context.getSharedPreferences("vault", Context.MODE_PRIVATE).getString("tree", null);
                return remembered == null ? null : open(Uri.parse(remembered));
            // Counts every child, hidden ones included.
            case "empty": return children(root(payload.optString("key"))).length == 0;
            case "list":
                // Recovery first, so listings never show a half-finished replacement.
                key = payload.optString("key"); recover(key); JSONArray list = new JSONArray();
                walk(root(key), "", 0, list); return list;
            // At most 5,000 paths. Each existing file maps to its modification time, or to {m, h}
            // with its hash for "hashes"; missing paths and folders are left out of the result.
            case "stat": case "hashes": {
                key = payload.optString("key"); JSONArray paths = payload.getJSONArray("paths");
                if (paths.length() > 5000) throw fail("잘못된 보관함 요청입니다.");
                recover(key); boolean withHash = command.equals("hashes");
                JSONObject result = new JSONObject();
                Map<String, DocumentFile[]> listings = new HashMap<>();
                for (int index = 0; index < paths.length(); index++) {
                    String path = validPath(paths.getString(index));
                    DocumentFile file = lookup(key, path, listings);
                    if (file != null && file.isFile()) {
                        long stamp = file.lastModified();
                        result.put(path, withHash ? new JSONObject().put("m", stamp).put("h", hash(file)) : stamp);
                    }
                }
                return result;
            }
            // Null when the file is missing. Length is checked again after reading because the
            // file can grow between length() and the read; small content returns as unwrapped
            // Base64.
            case "readSmall": {
                key = payload.optString("key"); recover(key); DocumentFile source = find(key, payload.getString("path"));
                if (source == null) return null;
                if (!source.isFile() || source.length() > LIMIT) throw fail("파일은 64 MB까지 지원합니다.");
                if (source.length() > SMALL) return new JSONObject().put("large", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = input(source)) { copy(input, bytes); }
                if (bytes.size() > SMALL) return new JSONObject().put("large", true);
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            }
            // Copies the whole file into a cache snapshot so later chunks stay consistent even if
            // the vault file changes meanwhile.
            case "readStart": {
                if (transfers.size() >= 32) throw fail("파일 전송 한도를 초과했습니다.");
                String wantedKey = payload.optString("key");
                recover(wantedKey);
                DocumentFile source = find(wantedKey, payload.getString("path")); if (source == null) return null;
                if (!source.isFile() || source.length() > LIMIT) throw fail("파일은 64 MB까지 지원합니다.");
                Transfer transfer = new Transfer();
                transfer.file = File.createTempFile("vault-read-", ".tmp", context.getCacheDir());
                try (InputStream input = input(source); FileOutputStream output = new FileOutputStream(transfer.file)) {
                    transfer.size = copy(input, output);
                } catch (Exception error) {
                    // Not registered yet, so neither release nor close() would delete the snapshot.
                    transfer.file.delete();
                    throw error;
                }
                String id = UUID.randomUUID().toString(); transfers.put(id, transfer);
                return new JSONObject().put("transfer", id).put("size", transfer.size);
            }
            case "readChunk": {
                Transfer transfer = transfer(payload, false); long offset = payload.getLong("offset");
                if (offset < 0 || offset >= transfer.size) throw fail("잘못된 읽기 위치입니다.");
                // Up to 64 KiB per call: with size 100,000 and offset 65,536 the chunk is 34,464
                // bytes. Because offset must be below size, an empty snapshot cannot be
                // chunk-read.
                byte[] data = new byte[(int) Math.min(65536, transfer.size - offset)];
                try (RandomAccessFile input = new RandomAccessFile(transfer.file, "r")) {
                    input.seek(offset); input.readFully(data);
                }
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
            // The key is checked before any temp file exists; 349,532 Base64 characters decode to
            // at most 262,149 bytes, just above SMALL. The temp file is deleted in the finally,
            // and JotWidget.touched runs only after write returns.
            case "writeSmall":
                key = payload.optString("key"); root(key); String smallPath = validPath(payload.getString("path"));
                String encoded = payload.getString("data"); if (encoded.length() > 349532) throw fail("전송 조각이 너무 큽니다.");
                File small = File.createTempFile("vault-write-", ".tmp", context.getCacheDir());
                try {
                    try (FileOutputStream output = new FileOutputStream(small)) { output.write(Base64.decode(encoded, Base64.DEFAULT)); }
                    write(key, smallPath, small, payload.isNull("expected") ? null : payload.getString("expected")); JotWidget.touched(context, smallPath); return null;
                } finally { small.delete(); }
            // Validates the key, path and declared size up front and keeps the payload, so
            // writeFinish writes to the key and path given here.
            case "writeStart": {
                String wantedKey = payload.optString("key"); root(wantedKey); validPath(payload.getString("path"));
                long declared = payload.getLong("size");
                if (declared < 0 || declared > LIMIT || transfers.size() >= 32) throw fail("파일 전송 한도를 초과했습니다.");
                Transfer transfer = new Transfer(); transfer.file = File.createTempFile("vault-write-", ".tmp", context.getCacheDir());
                transfer.write = true; transfer.size = declared; transfer.input = payload;
                String id = UUID.randomUUID().toString(); transfers.put(id, transfer); return id;
            }
            // Chunks must arrive in order: each offset equals the bytes received so far and may
            // not overshoot the declared size. 90,000 Base64 characters decode to at most 67,500
            // bytes; for 100,000 bytes, a 65,536-byte chunk at 0 is followed by one at 65,536.
            case "writeChunk": {
                Transfer transfer = transfer(payload, true); String encodedChunk = payload.getString("data");
                if (encodedChunk.length() > 90000) throw fail("전송 조각이 너무 큽니다.");
                byte[] data = Base64.decode(encodedChunk, Base64.DEFAULT);
                if (payload.getLong("offset") != transfer.file.length() || transfer.file.length() + data.length > transfer.size) throw fail("파일 전송 순서가 올바르지 않습니다.");
                try (FileOutputStream output = new FileOutputStream(transfer.file, true)) { output.write(data); } return null;
            }
            // Requires exactly the declared bytes. The transfer stays registered, and its temp
            // file exists until release or close.
            case "writeFinish": {
                Transfer transfer = transfer(payload, true); JSONObject writeRequest = transfer.input;
                if (transfer.file.length() != transfer.size) throw fail("파일 전송이 끝나지 않았습니다.");
                write(writeRequest.getString("key"), writeRequest.getString("path"), transfer.file,
                    writeRequest.isNull("expected") ? null : writeRequest.getString("expected"));
                JotWidget.touched(context, writeRequest.getString("path")); return null;
            }
            case "remove":
                // An expected hash is required, so deleting a file changed elsewhere throws
                // "FILE_CHANGED:".
                key = payload.optString("key"); recover(key); String removedPath = payload.getString("path"); check(key, removedPath, payload.getString("expected"));
                DocumentFile found = find(key, removedPath); if (found != null && !found.delete()) throw fail("파일을 삭제하지 못했습니다.");
                JotWidget.touched(context, removedPath);
                String[] removedParts = removedPath.split("/");
                // Prunes emptied parent folders bottom-up: for "a/b/c.md" it checks "a/b", then
                // "a", stopping at the first non-empty folder or failed delete; index never
                // reaches 0, so the root stays. Appending "/_" makes parent resolve the folder
                // itself.
                for (int index = removedParts.length - 1; index > 0; index--) {
                    String[] parentParts = Arrays.copyOf(removedParts, index);
                    DocumentFile parent = parent(key, String.join("/", parentParts) + "/_", false);
                    if (parent != null && children(parent).length == 0) {
                        if (!parent.delete()) break;
                    } else break;
                }
                return null;
            case "release":
                // Unknown or already released ids are ignored.
                Transfer transfer = transfers.remove(payload.getString("transfer")); if (transfer != null) transfer.file.delete(); return null;
            default: throw fail("지원하지 않는 보관함 요청입니다.");
        }
    }

    /**
     * Rejects unknown ids and ids of the other direction, e.g. a read transfer passed to
     * writeChunk.
     */
    private Transfer transfer(JSONObject payload, boolean write) throws Exception {
        Transfer transfer = transfers.get(payload.getString("transfer"));
        if (transfer == null || transfer.write != write) throw fail("파일 전송을 다시 시작해 주세요.");
        return transfer;
    }

    /**
     * Deletes every temp file and forgets all transfers; open roots stay registered.
     */
    void close() { for (Transfer transfer : transfers.values()) transfer.file.delete(); transfers.clear(); }
}

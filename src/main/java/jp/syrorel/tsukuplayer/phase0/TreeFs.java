/*
 * Maps relative paths inside a user-granted SAF tree to document ids and reads those documents.
 * resolve walks a path one segment at a time through findChild. findChild searches the listing
 * that children fetches with one content query per directory. Both the listings and the finished
 * path lookups are cached in maps guarded by the instance lock, so repeated lookups skip the
 * provider. open, size and displayName query a single document by id on each call, without cache
 * or lock.
 */
package jp.syrorel.tsukuplayer.phase0;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads files from a SAF document tree granted by the user, by document id.
 *
 * <p>Walks the tree with one query per directory (document id, display name, mime), caches
 * results, and opens files via {@link DocumentsContract#buildDocumentUriUsingTree}. Cache access
 * is synchronized.
 */
final class TreeFs {

    /**
     * Mime type the provider reports for a directory. Any other mime, or none, marks a child as a
     * file.
     */
    private static final String DIR_MIME = "vnd.android.document/directory";
    /**
     * Columns are read by index: 0 is the id, 1 the display name, 2 the mime, in both children and
     * displayName, so this order must hold.
     */
    private static final String[] DOC_PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
    };

    private final ContentResolver resolver;
    private final Uri treeUri;
    /**
     * Document id of the tree's top, read once from the tree URI.
     */
    private final String rootDocId;

    /** Cache: "dirDocId" -> list of (docId, name, isDir). */
    private final Map<String, List<Child>> dirCache = new HashMap<>();
    /** Cache: "dirDocId\nrelPath" -> resolved docId. */
    private final Map<String, String> pathCache = new HashMap<>();

    /**
     * One directory entry. dir is true only when its mime equals DIR_MIME.
     */
    static final class Child {
        final String docId;
        final String name;
        final boolean dir;

        Child(String docId, String name, boolean dir) {
            this.docId = docId;
            this.name = name;
            this.dir = dir;
        }
    }

    TreeFs(Context context, Uri treeUri) {
        this.resolver = context.getContentResolver();
        this.treeUri = treeUri;
        this.rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
    }

    String rootDocId() {
        return rootDocId;
    }

    /** List a directory's children (cached). Never returns null; empty on failure. */
    synchronized List<Child> children(String parentDocId) {
        // A failed or null query is cached as an empty list too, so that directory stays empty for
        // the life of this instance.
        List<Child> cached = dirCache.get(parentDocId);
        if (cached != null) return cached;
        List<Child> out = new ArrayList<>();
        Uri childrenUri =
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, DOC_PROJECTION, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String docId = c.getString(0);
                    String name = c.getString(1);
                    String mime = c.getString(2);
                    // Rows missing an id or a name are skipped.
                    if (docId == null || name == null) continue;
                    out.add(new Child(docId, name, DIR_MIME.equals(mime)));
                }
            }
        } catch (Exception e) {
            // Empty on failure; caller treats as not-found.
            out = new ArrayList<>();
        } finally {
            if (c != null) c.close();
        }
        dirCache.put(parentDocId, out);
        return out;
    }

    /** Finds a direct child by exact name, else case-insensitive. */
    synchronized Child findChild(String parentDocId, String name) {
        List<Child> kids = children(parentDocId);
        // Exact match wins. With both Title.png and title.png listed, looking up title.png returns
        // title.png, while TITLE.PNG returns whichever comes first in listing order.
        for (Child k : kids) if (k.name.equals(name)) return k;
        for (Child k : kids) if (k.name.equalsIgnoreCase(name)) return k;
        return null;
    }

    /**
     * Resolves a relative path to a docId, or null when any segment is missing. Empty, "." and
     * ".." segments are skipped.
     */
    synchronized String resolve(String baseDocId, String relPath) {
        // A null or empty path resolves to the base itself, without touching the cache.
        if (relPath == null || relPath.isEmpty()) return baseDocId;
        // The key joins base and path, so the same path under different bases is cached
        // separately.
        String key = baseDocId + "\n" + relPath;
        String hit = pathCache.get(key);
        if (hit != null) return hit;
        String docId = baseDocId;
        for (String seg : relPath.split("/")) {
            // Example: "img//a/../b.png" is walked as img, then a, then b.png, since ".." is
            // skipped rather than applied.
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) continue;
            Child child = findChild(docId, seg);
            // Misses are not cached. A retry repeats the walk but reuses the cached directory
            // listings.
            if (child == null) return null;
            docId = child.docId;
        }
        pathCache.put(key, docId);
        return docId;
    }

    /** Opens a document by id for reading. Caller closes the stream. */
    InputStream open(String docId) throws Exception {
        // Reads no cache state, so it runs outside the lock.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        return resolver.openInputStream(docUri);
    }

    /** File size, or -1 when unknown. */
    long size(String docId) {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        Cursor c = null;
        try {
            c = resolver.query(
                    docUri,
                    new String[]{DocumentsContract.Document.COLUMN_SIZE},
                    null,
                    null,
                    null);
            // A null size column returns -1, as does any query failure.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {
            // fall through to -1
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }

    /** Display name of a document, or null. */
    String displayName(String docId) {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        Cursor c = null;
        try {
            c = resolver.query(docUri, DOC_PROJECTION, null, null, null);
            // Reads the display name from column 1 of DOC_PROJECTION.
            if (c != null && c.moveToFirst()) return c.getString(1);
        } catch (Exception ignored) {
            // null
        } finally {
            if (c != null) c.close();
        }
        return null;
    }
}

/*
 * Gathers candidate files for the search and turns them into result entries. collectResults fills
 * a list of SearchHit from a document tree the user picked and from imported files. searchRemote
 * does the same for a WebDAV book, first through one server-side SEARCH request and otherwise by
 * listing folders level by level on a thread pool. buildMatches removes duplicate paths, turns LV
 * files into FileRecord entries, attaches cover files and sorts the result. isSearchable is the
 * shared test for which names enter the hit list.
 */
package app.dorrilio.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.lvcompass.R;

import app.webdav.BookArchive;
import app.webdav.DavEntry;
import app.webdav.DavException;
import tender.FileExtensions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SearchUtils {
    /**
     * Each extension goes into the SEARCH conditions in both lower and upper case.
     */
    public static final List lvExtensions = Arrays.asList(
        "d81", "d82", "d83", "d84", "d85", "d86",
        "x81", "x82", "x83", "x84", "x85", "x86",
        "p81", "p82", "p83", "p84", "p85", "p86", "onlv", "onlb");

    public static final List spreadsheetExtensions = Arrays.asList("xlsx", "csv");

    /**
     * Keeps the part of the tree document id after the first colon and returns its last path
     * segment. For "primary:Docs/Plans" that is "Plans", and an empty remainder such as "primary:"
     * gives the internal storage label.
     */
    public static String folderLabel(Context ctx, Uri treeUri) {
        String id = DocumentsContract.getTreeDocumentId(treeUri);
        if (id.contains(":")) id = id.substring(id.indexOf(':') + 1);
        if (id.isEmpty()) return ctx.getString(R.string.internal_storage);
        return id.contains("/") ? id.substring(id.lastIndexOf('/') + 1) : id;
    }
    
    /**
     * Adds a file as a cloud hit whose folder is the href up to and including its last slash. The
     * book's relative form of that folder is the label, or "/" when it is empty. Directories and
     * names that isSearchable rejects are dropped.
     */
    public static void addEntry(BookArchive book, DavEntry entry, ArrayList results, boolean includeTables) throws UnsupportedEncodingException, MalformedURLException {
        if (!entry.isDirectory && isSearchable(entry.name, includeTables)) {
            String folderPath = entry.href.substring(0, entry.href.lastIndexOf('/') + 1);
            String relative = book.toRelativePath(folderPath);
            results.add(new SearchHit(entry.href, entry.name, folderPath, relative.isEmpty() ? "/" : relative, true, entry.etag));
        }
    }

    /**
     * An empty search-folder preference skips the document tree. If the tree's permission is gone
     * or its URI is invalid, a status label is set instead of failing, and imported files are
     * still added.
     */
    public static void collectResults(Context ctx, ArrayList results, ItemList status) {
        String tree = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_search_folder", "");
        if (!tree.isEmpty()) {
            try {
                Uri treeUri = Uri.parse(tree);
                walkDocumentTree(ctx.getContentResolver(), treeUri, DocumentsContract.getTreeDocumentId(treeUri), 
                    folderLabel(ctx, treeUri), results, 0, PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_include_tables", false));
            } catch (SecurityException | IllegalArgumentException e) {
                status.label = ctx.getString(R.string.folder_access_lost);
            }
        }
        for (Object o : ImportHelper.listImportFiles(ctx)) {
            File file = (File) o;
            if (isSearchable(file.getName(), PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_include_tables", false))) {
                // The folder key joins a fixed prefix with the project name stored for this file
                // name. Files with no stored name share one key and show the generic imported
                // label.
                String projectName = ctx.getSharedPreferences("import_projects", Context.MODE_PRIVATE).getString(file.getName(), "");
                String folderLabel = projectName.isEmpty() ? ctx.getString(R.string.imported_folder) : projectName;
                results.add(new SearchHit(file.getAbsolutePath(), file.getName(), "eigene/".concat(projectName), folderLabel));
            }
        }
    }

    /**
     * The first hit for each path wins. A per-folder map from lower-cased file name to path lets
     * cover files be found regardless of case; when two names differ only in case, the later hit's
     * path is kept.
     */
    public static ArrayList buildMatches(ArrayList hits) {
        ArrayList<SearchHit> unique = new ArrayList<>();
        HashSet seen = new HashSet();
        for (SearchHit hit : (List<SearchHit>) hits) if (seen.add(hit.path)) unique.add(hit);

        HashMap byFolder = new HashMap();
        for (SearchHit hit : unique) {
            Map folderFiles = (Map) byFolder.get(hit.folder);
            if (folderFiles == null) {
                folderFiles = new HashMap();
                byFolder.put(hit.folder, folderFiles);
            }
            folderFiles.put(hit.fileName.toLowerCase(Locale.ROOT), hit.path);
        }
        ArrayList<SearchHit> covers = new ArrayList<>();
        for (SearchHit hit : unique) {
            if (FileExtensions.isCoverFile(hit.fileName)) covers.add(hit);
        }

        ArrayList matches = new ArrayList();
        for (SearchHit hit : unique) {
            String fileName = hit.fileName;
            String folder = hit.folder;
            boolean cloud = hit.cloud;
            if (!FileExtensions.isLvFile(fileName)) continue;
            FileRecord entry = new FileRecord(hit.path, fileName, hit.folderName, cloud);

            Map folderFiles = (Map) byFolder.get(folder);
            // A normalized extension such as d82 or x84 matches the pattern and gets no cover or
            // tags, while d81 or p83 does not match and goes through the cover lookup.
            if (!FileExtensions.normalizedExtension(fileName).matches("[dxp]8[024-9]")) {
                int dot = fileName.lastIndexOf('.');
                String stem = (dot < 0) ? fileName : fileName.substring(0, dot);
                String fileExt = FileExtensions.extensionOf(fileName);
                String[] coverExts;
                // The sibling with the file's own letter is tried first. When extensionOf gives
                // "x" for a file with stem "Bau", the keys "bau.x84", "bau.d84" and "bau.p84" are
                // looked up in that order, and the first one found becomes coverName. Any other
                // letter means no lookup.
                if (fileExt.equals("d") || fileExt.equals("x") || fileExt.equals("p")) {
                    if (fileExt.equals("x")) coverExts = new String[]{"x84", "d84", "p84"};
                    else if (fileExt.equals("d")) coverExts = new String[]{"d84", "x84", "p84"};
                    else coverExts = new String[]{"p84", "x84", "d84"};
                } else coverExts = new String[0];
                for (String ext : coverExts) {
                    String coverPath = (String) folderFiles.get(stem.toLowerCase(Locale.ROOT) + "." + ext);
                    if (coverPath != null) { entry.coverName = coverPath; break; }
                }
                // Same-folder covers with the same cloud flag are all added, so this part
                // ignores the cap of 20.
                for (SearchHit cover : covers) {
                    if (cover.folder.equals(folder) && cover.cloud == cloud && !cover.path.equals(entry.coverName)) {
                        entry.tags.add(cover.path);
                    }
                }
                // Covers from other folders are added, in the order they were collected, only
                // while fewer than 20 tags are held.
                for (SearchHit cover : covers) {
                    if (!cover.folder.equals(folder) && cover.cloud == cloud && entry.tags.size() < 20) {
                        entry.tags.add(cover.path);
                    }
                }
            }
            matches.add(entry);
        }
        Collections.sort(matches, new SortComparator(2));
        return matches;
    }

    /**
     * Accepts LV and cover files. Names ending in xlsx or csv that pass this first test are still
     * rejected unless tables are included.
     */
    public static boolean isSearchable(String name, boolean includeTables) {
        if (!FileExtensions.isLvFile(name) && !FileExtensions.isCoverFile(name)) return false;
        if (!includeTables) {
            String ext = FileExtensions.extensionOf(name);
            if (ext.equals("xlsx") || ext.equals("csv")) return false;
        }
        return true;
    }

    /**
     * Lists the children of one document and descends into directories. Each searchable file
     * becomes a hit keyed by its parent document id and labelled with the chain of display names
     * below the tree's label.
     */
    public static void walkDocumentTree(ContentResolver resolver, Uri treeUri, String parentId, String folderPath, ArrayList results, int depth, boolean includeTables) {
        // Depth starts at 0, so folders down to level 15 are listed and a directory at level 16
        // returns at once.
        if (depth > 15) return;
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, 
                         DocumentsContract.Document.COLUMN_DISPLAY_NAME, 
                         DocumentsContract.Document.COLUMN_MIME_TYPE};
        // try-with-resources closes the cursor even when a nested walk throws. A null cursor ends
        // this branch with nothing added.
        try (Cursor cursor = resolver.query(childrenUri, cols, null, null, null)) {
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                if (name == null) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    walkDocumentTree(resolver, treeUri, docId, folderPath + "/" + name, results, depth + 1, includeTables);
                } else if (isSearchable(name, includeTables)) {
                    results.add(new SearchHit(DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString(), name, parentId, folderPath));
                }
            }
        }
    }

    /**
     * Returns 0 when the server search answered. Otherwise it returns the number of folders
     * submitted for listing, including folders whose listing failed.
     */
    public static int searchRemote(BookArchive book, String folderPath, ArrayList results, AtomicBoolean cancelled, boolean includeTables) throws IOException, DavException {
        ArrayList<DavEntry> owncloudEntries = null;
        ArrayList<String> exts = new ArrayList<>(lvExtensions);
        if (includeTables) exts.addAll(spreadsheetExtensions);
        String basePath = book.baseUrl.getPath();
        // Only base URLs that contain "/remote.php/" try the server search, which is sent to the
        // "/remote.php/dav/" root on the same protocol, host and port.
        int davAt = basePath.indexOf("/remote.php/");
        // Server-side WebDAV SEARCH first; if unavailable, fall back to listing folder by folder
        if (davAt >= 0) {
            String davUrl = new URL(book.baseUrl.getProtocol(), book.baseUrl.getHost(), 
                book.baseUrl.getPort(), basePath.substring(0, davAt) + "/remote.php/dav/").toString();
            // The default scope is "/files/<encoded user name>/". A base path already under
            // "/remote.php/dav/files/" supplies its own scope, starting at its first "/files/".
            StringBuilder scope = new StringBuilder("/files/").append(BookArchive.encodePathSegment(book.userName)).append('/');
            if (basePath.contains("/remote.php/dav/files/")) {
                scope.setLength(0);
                scope.append(basePath.substring(basePath.indexOf("/files/")));
            }
            // This is the decoded twin of the scope. Turning "+" into %2B first keeps a literal
            // plus from being decoded as a space.
            StringBuilder prefix = new StringBuilder(URLDecoder.decode(scope.toString().replace("+", "%2B"), "UTF-8"));
            // Each non-empty segment is appended encoded to the scope and unencoded to the twin,
            // so "a//b" adds only a and b.
            for (String seg : folderPath.split("/")) {
                if (!seg.isEmpty()) {
                    scope.append(BookArchive.encodePathSegment(seg)).append('/');
                    prefix.append(seg).append('/');
                }
            }
            StringBuilder cond = new StringBuilder("<d:or>");
            // For "d81" this adds one condition for "%.d81" and one for "%.D81", and all
            // conditions are joined by a single or.
            for (String ext : exts) {
                cond.append("<d:like><d:prop><d:displayname/></d:prop><d:literal>%.").append(ext.toLowerCase())
                    .append("</d:literal></d:like>");
                cond.append("<d:like><d:prop><d:displayname/></d:prop><d:literal>%.").append(ext.toUpperCase())
                    .append("</d:literal></d:like>");
            }
            cond.append("</d:or>");
            // The encoded and the decoded scope are tried in turn
            for (String scopePath : new String[]{scope.toString(), prefix.toString()}) {
                // "&" is escaped first, so the entities added for "<" and ">" are not escaped a
                // second time. The server is asked for at most 5000 results at infinite depth.
                String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><d:searchrequest xmlns:d=\"DAV:\" xmlns:oc=\"http://owncloud.org/ns\">"
                    + "<d:basicsearch><d:select><d:prop><d:displayname/><d:resourcetype/><d:getetag/><d:getlastmodified/></d:prop></d:select>"
                    + "<d:from><d:scope><d:href>" + scopePath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</d:href><d:depth>infinity</d:depth></d:scope></d:from>"
                    + "<d:where>" + cond + "</d:where><d:orderby/><d:limit><d:nresults>5000</d:nresults></d:limit></d:basicsearch></d:searchrequest>";

                okhttp3.Request.Builder requestBuilder = book.newRequest(davUrl);
                okhttp3.MediaType mediaType = null;
                try {
                    mediaType = okhttp3.MediaType.get("text/xml; charset=utf-8");
                } catch (IllegalArgumentException e) {
                    // an unparsable media type leaves the body untyped
                }
                requestBuilder.method("SEARCH", okhttp3.RequestBody.create(body, mediaType));
                // Network failures are wrapped as code 5, which errorMessage shows as unreachable;
                // a DavException is rethrown unchanged.
                try (okhttp3.Response resp = BookArchive.HTTP_CLIENT.newCall(requestBuilder.build()).execute()) {
                    int code = resp.code(); 
                    // Refused credentials end the whole search with code 3, which errorMessage
                    // shows as an authentication failure.
                    if (code == 401 || code == 403) throw new DavException(3, code, davUrl, null);
                    // Any other status is stored in book.state and the next scope form is tried.
                    // If both forms fail, the folder-by-folder listing runs.
                    if (code != 207 && code != 200) {
                        book.state = code;
                        continue;
                    }
                    // Keyed by href, so a resource returned twice appears once, keeping its first
                    // occurrence and the server's order.
                    LinkedHashMap<String, DavEntry> byPath = new LinkedHashMap<>(); 
                    for (DavEntry entry : (List<DavEntry>) BookArchive.parseMultistatus(resp.body().bytes(), davUrl)) {
                        byPath.putIfAbsent(entry.href, entry);
                    }
                    owncloudEntries = new ArrayList<>(byPath.values()); 
                    break;
                } catch (DavException e) { throw e; } catch (IOException e) { throw new DavException(5, 0, e.getMessage(), e); }
            }
        }
        Log.d("DorriLio", "Cloud-Suche: " + (owncloudEntries == null ? "Serversuche nicht verfuegbar (HTTP " + book.state + "), Ordner-fuer-Ordner" : "Serversuche, " + owncloudEntries.size() + " Treffer"));
        if (owncloudEntries != null) { 
            for (DavEntry entry : owncloudEntries) addEntry(book, entry, results, includeTables);
            return 0; 
        }

        String startUrl = BookArchive.normalizeUrl(book.buildUrl(folderPath));
        // visited holds the start URL and every directory href already queued, so a folder
        // reported twice is listed only once.
        HashSet visited = new HashSet(); visited.add(startUrl);
        int listed = 0; int depth = 0;
        // The pool is created for each call, and the finally block shuts it down even when an
        // exception leaves the loop.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            // Cancellation and the depth cap of 15 are checked only between levels, and each
            // submitted level is waited on in full.
            for (List<String> current = Collections.singletonList(startUrl); !current.isEmpty() && depth <= 15 && !cancelled.get(); depth++) {
                ArrayList futures = new ArrayList(); 
                for (String url : current) futures.add(pool.submit(new ImportTask(book, url, 0)));
                listed += current.size(); ArrayList<String> next = new ArrayList<>();
                for (int idx = 0; idx < futures.size(); idx++) {
                    // A failed listing stops the search only at depth 0 and only when its cause is
                    // an IOException. Deeper failures, or failures with other causes, just leave
                    // that folder's contents out. An interrupt restores the thread's flag and ends
                    // the search with code 5.
                    try {
                        for (DavEntry entry : (List<DavEntry>) ((Future) futures.get(idx)).get()) {
                            if (entry.isDirectory) {
                                if (visited.add(entry.href)) next.add(entry.href);
                            } else {
                                addEntry(book, entry, results, includeTables);
                            }
                        }
                    } catch (ExecutionException e) { if (depth == 0 && e.getCause() instanceof IOException) throw (IOException) e.getCause(); } 
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new DavException(5, 0, "interrupted", null); }
                }
                // Only the directories first found on this level are listed next, and an empty
                // list ends the loop.
                current = next;
            }
        } finally { pool.shutdownNow(); }
        return listed;
    }
}

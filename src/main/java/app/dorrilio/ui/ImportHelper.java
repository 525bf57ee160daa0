/*
 * Imports user files into a private "eigene" folder, opens bill-of-quantities sources from local
 * paths, content URIs or a cloud archive, and parses them into item lists, attaching prices from a
 * matching second file. loadDocument picks a parser by file extension and then calls
 * findMatchingPrices, which reads candidate sources through readEntries and openSource. openSource
 * serves cloud tags from CloudCache when possible and otherwise through the shared client from
 * getCloudClient, which is rebuilt when the stored URL, user or encrypted password changes. The
 * last loaded document, the cloud client and its key are kept in static fields shared by all
 * callers.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.lvcompass.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.webdav.BookArchive;
import tender.ArchiveItem;
import tender.BillOfQuantities;
import tender.FileExtensions;
import tender.LegacyGaebParser;
import tender.PriceListParser;

/**
 * Holds only static members and is abstract, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class ImportHelper {

    /**
     * Static state shared across screens; nothing in this class reads or writes it.
     */
    public static SearchState lastSearch;
    /**
     * Title of the document held in cachedDocument; loadDocument sets both together, and only when
     * called with preferCache.
     */
    public static String cachedDocumentTitle;
    public static LoadedDocument cachedDocument;

    /**
     * Creates the folder on first use, so callers can always list or write into it.
     */
    public static File getImportDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "eigene");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * listFiles returns null when the folder can't be read, which becomes an empty list; entries
     * accepted by NotFilePredicate are then removed from the copy.
     */
    public static ArrayList listImportFiles(Context ctx) {
        File[] files = getImportDir(ctx).listFiles();
        if (files == null) {
            return new ArrayList();
        }
        ArrayList result = new ArrayList(Arrays.asList(files));
        result.removeIf(new NotFilePredicate());
        return result;
    }

    public static SharedPreferences getAppPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getColorScheme(ContextWrapper ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                  .getString("pref_color_scheme", "system");
    }

    /**
     * Resolves one theme attribute to a color, falling back to 0 when it has no color value; the
     * TypedArray is recycled even when getColor throws.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray styled = context.obtainStyledAttributes(new int[]{attr});
        try { return styled.getColor(0, 0); }
        finally { styled.recycle(); }
    }

    /**
     * Joins the search folder, cloud settings, encrypted password, table flag and import count
     * with "|", so any change to one of them changes the string, e.g.
     * "dl|true|u|me|iv:ct|/lv|false|3" becomes "...|4" after another import.
     */
    public static String getSettingsSignature(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int imports = listImportFiles(ctx).size();
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_search_folder", "") + "|"
                + PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_cloud_enabled", false) + "|"
                + getAppPrefs(ctx).getString("pref_cloud_url", "") + "|"
                + getAppPrefs(ctx).getString("pref_cloud_user", "") + "|"
                + prefs.getString("pref_cloud_pass_enc", "") + "|"
                + PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_cloud_path", "") + "|"
                + PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_include_tables", false) + "|"
                + imports;
    }

    /**
     * Each row pairs a short name with the preference key that holds the matching text setting.
     */
    public static final String[][] CLOUD_PREF_KEYS = {
            {"cloud_url", "pref_cloud_url"},
            {"cloud_user", "pref_cloud_user"},
            {"cloud_path", "pref_cloud_path"},
    };
    /**
     * Same pairing as CLOUD_PREF_KEYS, for the boolean settings.
     */
    public static final String[][] CLOUD_TOGGLE_KEYS = {
            {"cloud_enabled", "pref_cloud_enabled"},
            {"private_storage", "pref_private_storage"},
            {"include_tables", "pref_include_tables"},
    };

    /**
     * Returns "" when no password is stored and also when the value is malformed or decryption
     * fails, so callers can't tell a missing password from an undecryptable one.
     */
    public static String decryptCloudPassword(Context ctx) {
        SharedPreferences prefs = getAppPrefs(ctx);
        String enc = prefs.getString("pref_cloud_pass_enc", "");
        if (enc.isEmpty()) return "";
        try {
            // Stored as "<iv>:<ciphertext>", both Base64
            String[] parts = enc.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, CloudCache.getOrCreateSecretKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    /**
     * A null or empty password stores "", which decryptCloudPassword reads back as no password.
     */
    public static void storeCloudPassword(Context ctx, String password) {
        String enc = "";
        if (password != null && !password.isEmpty()) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher generates a fresh one for every call; it is read
                // back with getIV and stored in front of the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, CloudCache.getOrCreateSecretKey());
                byte[] ciphertext = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
                enc = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                        + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            } catch (Exception e) {
                // On failure nothing is written, so the previously stored password stays in place.
                throw new IllegalStateException("Passwort konnte nicht verschlüsselt werden", e);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_pass_enc", enc).apply();
    }

    /**
     * Synchronized so concurrent callers share one client and don't rebuild it twice for the same
     * settings.
     */
    public static synchronized BookArchive getCloudClient(Context ctx) throws IOException {
        // The client is rebuilt whenever URL, user or stored password change
        String key = getAppPrefs(ctx).getString("pref_cloud_url", "") + "|"
                + getAppPrefs(ctx).getString("pref_cloud_user", "") + "|"
                + PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_cloud_pass_enc", "");
        // Comparing the encrypted value rather than the plain password also rebuilds the client
        // when the same password is stored again, because each encryption uses a new IV.
        if (cloudClient == null || !key.equals(cloudClientKey)) {
            cloudClient = BookArchive.open(getAppPrefs(ctx).getString("pref_cloud_url", ""),
                    getAppPrefs(ctx).getString("pref_cloud_user", ""),
                    decryptCloudPassword(ctx));
            cloudClientKey = key;
        }
        return cloudClient;
    }
    public static BookArchive cloudClient;
    public static String cloudClientKey;

    /**
     * Deletes only files whose parent is exactly the import folder, then drops the project name
     * stored for that file; other paths are ignored.
     */
    public static void deleteImported(Context ctx, String path) {
        File file = new File(path);
        if (file.getParentFile() != null && file.getParentFile().equals(getImportDir(ctx))) {
            file.delete();
            saveImportProject(ctx, file.getName(), "");
        }
    }

    /**
     * The set from SharedPreferences must not be modified, so a copy is returned that callers may
     * change.
     */
    public static HashSet getHiddenIds(Context ctx) {
        return new HashSet(ctx.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE)
                .getStringSet("hidden", Collections.EMPTY_SET));
    }

    /**
     * Merges the ids into the stored set; ids already present collapse, so repeated calls don't
     * grow the set.
     */
    public static void markOffered(Context ctx, ArrayList ids) {
        SharedPreferences prefs = ctx.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE);
        Set all = new HashSet(prefs.getStringSet("offered", Collections.EMPTY_SET));
        all.addAll(ids);
        prefs.edit().putStringSet("offered", all).apply();
    }

    /**
     * Each grouping key gets its own preference entry; the set is copied before storing.
     */
    public static void saveExpandedGroups(Context ctx, String groupingKey, HashSet positions) {
        ctx.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE).edit()
                .putStringSet("expanded_groups:" + groupingKey, new HashSet(positions)).apply();
    }

    /**
     * An empty project name removes the entry for that file instead of storing "".
     */
    public static void saveImportProject(Context ctx, String datName, String leistungsverzeichnisName) {
        if (leistungsverzeichnisName.isEmpty()) {
            ctx.getSharedPreferences("import_projects", Context.MODE_PRIVATE).edit().remove(datName).apply();
        } else {
            ctx.getSharedPreferences("import_projects", Context.MODE_PRIVATE).edit()
                    .putString(datName, leistungsverzeichnisName).apply();
        }
    }

    /**
     * Copies a picked document into the import folder and returns the file name it ended up with.
     */
    public static String copyUriToImport(Context ctx, Uri uri) throws IOException {
        String displayName = "";
        try (Cursor cursor = ctx.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String nameFromCursor = cursor.getString(0);
                if (nameFromCursor != null && !nameFromCursor.trim().isEmpty()) {
                    // Characters not allowed in file names become '_', e.g. "LV: Bau/1.x86"
                    // becomes "LV_ Bau_1.x86".
                    displayName = nameFromCursor.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Covers providers that return no display name or throw on the query.
        if (displayName.isEmpty()) {
            // Fall back to the last path segment of the URI
            String path = Uri.decode(uri.toString());
            displayName = path.substring(path.lastIndexOf('/') + 1)
                    .replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        }
        // Only names recognised by FileExtensions as bill or cover files are accepted; the check
        // runs before any bytes are copied.
        if (!FileExtensions.isLvFile(displayName) && !FileExtensions.isCoverFile(displayName)) {
            DefaultHandlers.throwIo(ctx.getString(R.string.unknown_format, displayName));
            return null;
        }

        // Copies into a temporary file first so the length comparison below can run before the
        // final name is chosen.
        File tmp = new File(getImportDir(ctx), ".import.tmp");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(ctx.getString(R.string.file_unreadable));
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            }
        }

        File target = new File(getImportDir(ctx), displayName);
        // A different file with the same name gets a numbered name instead of replacing it
        if (target.exists() && target.length() != tmp.length()) {
            File dir = getImportDir(ctx);
            int dot = displayName.lastIndexOf('.');
            // Without a dot the suffix is empty, so "Bau" becomes "Bau (2)".
            String stem = dot < 0 ? displayName : displayName.substring(0, dot);
            String suffix = displayName.substring(stem.length());
            int i = 2;
            do {
                target = new File(dir, stem + " (" + i + ")" + suffix);
                i++;
            } while (target.exists());
        }
        // renameTo may not replace an existing file, so the old same-length copy is removed first.
        if (target.exists()) target.delete();
        if (!tmp.renameTo(target)) {
            tmp.delete();
            DefaultHandlers.throwIo(ctx.getString(R.string.file_unreadable));
            return null;
        }
        return target.getName();
    }

    /**
     * Absolute paths open as files, content URIs through the resolver, and any other tag as a
     * cloud path; the caller owns and must close the returned stream.
     */
    public static InputStream openSource(Context ctx, String tag) throws IOException {
        if (tag.startsWith("/")) return new FileInputStream(tag);
        if (tag.startsWith("content:")) {
            InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(tag));
            if (in == null) {
                DefaultHandlers.throwIo(ctx.getString(R.string.file_unreadable));
                return null;
            }
            return in;
        }
        // A cached copy is preferred so cloud files open without a network request.
        if (CloudCache.isCached(ctx, tag)) {
            return CloudCache.openCachedStream(ctx, tag);
        }
        return getCloudClient(ctx).download(tag);
    }

    /**
     * Returns the source that holds prices for this record: its own title for these formats, then
     * the remembered cover file, then the first "x" tag whose bill id equals boqIdentifier; null
     * if none match.
     */
    public static String findCachedSource(Context ctx, FileRecord rec, String boqIdentifier) {
        String ext = FileExtensions.normalizedExtension(rec.fileName);
        // These formats carry their prices in the file itself
        if (ext.matches("[dxp]8[024-9]")) return rec.title;
        if (rec.coverName != null) return rec.coverName;
        if (boqIdentifier != null) {
            for (Object o : rec.tags) {
                String tag = (String) o;
                String tagExt = FileExtensions.normalizedExtension(Uri.decode(tag));
                if (!tagExt.startsWith("x")) continue;
                // Unreadable candidates are skipped so one broken tag doesn't stop the search.
                try (InputStream in = openSource(ctx, tag)) {
                    if (boqIdentifier.equals(BillOfQuantities.readBoqId(in))) return tag;
                } catch (IOException ignored) { }
            }
        }
        return null;
    }

    /**
     * Chooses the parser by the first letter of the decoded extension; tags are decoded because
     * cloud and content tags may be URI-encoded.
     */
    public static List readEntries(Context ctx, String tag) throws IOException {
        String ext = FileExtensions.normalizedExtension(Uri.decode(tag));
        try (InputStream in = openSource(ctx, tag)) {
            if (ext.startsWith("x")) {
                BillOfQuantities boq = new BillOfQuantities();
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    SAXParser parser = factory.newSAXParser();
                    // PriceListParser fills boq.items as SAX events arrive, so the list is
                    // complete only after parse returns.
                    parser.parse(in, new PriceListParser(boq));
                } catch (ParserConfigurationException | SAXException e) {
                    DefaultHandlers.throwIo("Ungültige GAEB-XML-Datei: ", e.getMessage(), e);
                    return null;
                }
                return boq.items;
            }
            if (ext.startsWith("d")) {
                return FileExtensions.readFixedWidth(in);
            }
            if (ext.startsWith("p")) {
                return FileExtensions.readTagged(in);
            }
            // Unknown formats yield an empty immutable list, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * With preferCache the result is returned from and stored into the single-entry cache keyed by
     * title, and prices are attached; without it the cache is neither read nor written and no
     * prices are looked up.
     */
    public static synchronized LoadedDocument loadDocument(Context ctx, FileRecord rec, boolean preferCache)
            throws IOException {
        if (preferCache && rec.title.equals(cachedDocumentTitle)) return cachedDocument;
        LoadedDocument result = new LoadedDocument();
        // Uses extensionOf rather than normalizedExtension, so the case labels must match its
        // output exactly.
        String ext = FileExtensions.extensionOf(rec.fileName);
        switch (ext) {
            case "x": {
                BillOfQuantities boq = new BillOfQuantities();
                try (InputStream in = openSource(ctx, rec.title)) {
                    result.items = boq.parse(in);
                }
                if (preferCache)
                    findMatchingPrices(ctx, rec, result, boq.boqId);
                break;
            }
            case "d":
                try (InputStream in = openSource(ctx, rec.title)) {
                    result.items = FileExtensions.readFixedWidth(in);
                }
                if (preferCache)
                    findMatchingPrices(ctx, rec, result, null);
                break;
            case "p":
                try (InputStream in = openSource(ctx, rec.title)) {
                    result.items = FileExtensions.readTagged(in);
                }
                if (preferCache)
                    findMatchingPrices(ctx, rec, result, null);
                break;
            case "onlv": {
                try (InputStream in = openSource(ctx, rec.title)) {
                    BillOfQuantities boq = new BillOfQuantities();
                    ArrayList parsed = null;
                    try {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        SAXParser parser = factory.newSAXParser();
                        parser.parse(in, new LegacyGaebParser(boq));
                        parsed = boq.items;
                    } catch (ParserConfigurationException | SAXException e) {
                        DefaultHandlers.throwIo("Ungültige ÖNORM-Datei: ", e.getMessage(), e);
                    }
                    result.items = parsed;
                }
                break;
            }
            case "csv":
                try (InputStream in = openSource(ctx, rec.title)) {
                    result.items = FileExtensions.parseSheetRows(FileExtensions.readCsv(in));
                }
                break;
            case "xlsx":
                try (InputStream in = openSource(ctx, rec.title)) {
                    result.items = FileExtensions.parseSheetRows(FileExtensions.readXlsxSheets(in));
                }
                break;
            default:
                throw new IOException(ctx.getString(R.string.unknown_format, rec.fileName));
        }
        // Entries without a position number get a generated one
        int nextNumber = 1;
        for (Object o : result.items) {
            ArchiveItem item = (ArchiveItem) o;
            if (item.number.isEmpty()) item.number = "PNr_" + nextNumber++;
        }
        // Caching happens only after numbering, so cached and fresh results look the same.
        if (preferCache) {
            cachedDocumentTitle = rec.title;
            cachedDocument = result;
        }
        return result;
    }

    /**
     * Appends price entries to doc.items or sets doc.errorMessage; I/O failures on any candidate
     * are swallowed and treated as no match.
     */
    public static void findMatchingPrices(Context ctx, FileRecord rec, LoadedDocument doc, String boqId) {
        String ext = FileExtensions.normalizedExtension(rec.fileName);
        if (ext.matches("[dxp]8[024-9]")) {
            try {
                FileExtensions.appendItems(doc.items, readEntries(ctx, rec.title));
            } catch (IOException ignored) { }
            return;
        }
        int positionCount = 0;
        for (Object o : doc.items) {
            // Only items of type "21" count toward the coverage threshold and take part in
            // matching.
            if (((ArchiveItem) o).type.equals("21")) positionCount++;
        }
        if (rec.coverName != null) {
            try {
                // When the remembered cover yields no entries, the search over the other tags runs
                // instead.
                if (FileExtensions.appendItems(doc.items, readEntries(ctx, rec.coverName)) > 0) return;
            } catch (IOException ignored) { }
        }
        // Otherwise pick the candidate file whose priced entries match the most items
        List bestEntries = null;
        String bestTag = null;
        int bestMatch = 0;
        for (Object o : rec.tags) {
            String tag = (String) o;
            // The cover was already tried above, so it is skipped here.
            if (tag.equals(rec.coverName)) continue;
            try {
                if (boqId != null && FileExtensions.normalizedExtension(Uri.decode(tag)).startsWith("x")) {
                    try (InputStream in = openSource(ctx, tag)) {
                        // A matching bill id wins outright and ends the search, without updating
                        // rec.coverName.
                        if (boqId.equals(BillOfQuantities.readBoqId(in))) {
                            FileExtensions.appendItems(doc.items, readEntries(ctx, tag));
                            return;
                        }
                    }
                }
                List entries = readEntries(ctx, tag);
                int match = 0;
                for (Object entry : entries) {
                    ArchiveItem priced = (ArchiveItem) entry;
                    // Entries with neither unit nor total price can't supply prices and are not
                    // counted.
                    if (priced.unitPrice.isEmpty() && priced.totalPrice.isEmpty()) continue;
                    for (Object docItem : doc.items) {
                        ArchiveItem item = (ArchiveItem) docItem;
                        if (item.type.equals("21") && FileExtensions.matchesItem(item, priced)) {
                            match++;
                            // Each priced entry counts once, at its first matching item, even if
                            // several items match it.
                            break;
                        }
                    }
                }
                // The strict comparison keeps the earlier tag when two candidates score the same.
                if (match > bestMatch) {
                    bestMatch = match;
                    bestTag = tag;
                    bestEntries = entries;
                }
            } catch (IOException ignore) { }
        }
        // Accept the best candidate only if it covers at least half of the items
        if (bestEntries != null && positionCount > 0 && bestMatch * 2 >= positionCount) {
            FileExtensions.appendItems(doc.items, bestEntries);
            // The winning tag is remembered so the next load tries it first as the cover.
            rec.coverName = bestTag;
        } else {
            doc.errorMessage = ctx.getString(R.string.missing_prices);
        }
    }
}

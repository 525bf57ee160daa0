/*
 * Serves two roles, chosen by how it is used. As a LoadCallback, onSuccess handles one of three
 * results by kind: a folder listing for the cloud browser, a loaded document for the long text
 * view, or a copy count for the main screen. As an IoTask, run uploads a project file, and
 * possibly its companion, into the cloud folder named by text. It returns 1 or 2, the count that
 * the default onSuccess branch reports. payload holds the busy dialog in the callback role and the
 * FileRecord in the task role.
 */
package app.dorrilio.ui;

import android.widget.Toast;

import com.lvcompass.R;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.LongTextActivity;
import de.braridex.dorrilio.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.webdav.BookArchive;
import app.webdav.DavEntry;
import androidx.appcompat.app.AlertDialog;
import tender.ArchiveItem;
import tender.FileExtensions;

/** Ergebnis-Rückrufe für Cloud-Ordner, Langtexte und Kopien sowie das Kopieren in die Cloud. */
public final class CloudLoadTask implements LoadCallback, IoTask {

    public final ThemedActivity owner;
    public final Object payload;
    public final String text;
    public final int kind;

    public CloudLoadTask(ThemedActivity owner, Object payload, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.text = text;
    }

    /**
     * Every branch first dismisses the busy dialog. It then returns early if the activity is
     * finishing or destroyed, so no views of a closed window are touched.
     */
    @Override public void onSuccess(Object result) {
        switch (kind) {
            case 0: {
                CloudFolderBrowserActivity browser = (CloudFolderBrowserActivity) owner;
                AlertDialog busy = (AlertDialog) payload;
                List<DavEntry> entries = (List<DavEntry>) result;
                ArrayList<DavEntry> folders = browser.items;
                CloudCache.dismissSafely(busy);
                if (browser.isFinishing() || browser.isDestroyed()) return; // Fenster schon zu
                // selectedPath changes only here, once the listing for text has arrived.
                browser.selectedPath = text;
                folders.clear();
                // Files in the listing are dropped. browser.items keeps folders only, and its
                // contents are replaced, not appended.
                for (DavEntry entry : entries) { // nur Ordner anbieten
                    if (entry.isDirectory) folders.add(entry);
                }
                folders.sort(new SortComparator(0));
                browser.adapter.clear();
                // Eintrag zum übergeordneten Ordner, außer in der Wurzel
                if (!text.equals(browser.rootPath)) browser.adapter.add("..");
                // When ".." heads the list, adapter position p matches browser.items.get(p - 1).
                // In the root the positions match one to one.
                for (DavEntry folder : folders) browser.adapter.add(folder.name);
                String heading = browser.getString(R.string.cloud_folder);
                try {
                    // The title is the last segment of the relative path, so "books/archive" shows
                    // "archive". An empty relative path, as in the root, keeps the cloud_folder
                    // default.
                    String display = browser.browser.toRelativePath(text);
                    if (!display.isEmpty()) heading = display.substring(display.lastIndexOf('/') + 1);
                } catch (IOException ignored) {
                    // Überschrift bleibt beim Standardtext
                }
                browser.getSupportActionBar().setTitle(heading);
                return;
            }
            case 1: {
                LongTextActivity viewer = (LongTextActivity) owner;
                AlertDialog busy = (AlertDialog) payload;
                LoadedDocument loaded = (LoadedDocument) result;
                CloudCache.dismissSafely(busy);
                if (viewer.isFinishing() || viewer.isDestroyed()) return;
                // text is the key of the wanted entry. If no entry is found, the viewer shows
                // no_long_text and closes itself.
                ArchiveItem item = LongTextActivity.findEntry(loaded.items, text);
                if (item == null) {
                    Toast.makeText(viewer, R.string.no_long_text, Toast.LENGTH_LONG).show();
                    viewer.finish();
                    return;
                }
                // The entry is shown in the view with id root, with viewer.textToHighlight passed
                // along for marking.
                CloudCache.showDetail(viewer, viewer.findViewById(R.id.root), viewer.file, item,
                        viewer.textToHighlight);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) owner;
                AlertDialog busy = (AlertDialog) payload;
                Integer copied = (Integer) result;
                CloudCache.dismissSafely(busy);
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // copied is the 1 or 2 returned by run. An empty destination is shown as "/".
                Toast.makeText(activity, activity.getString(R.string.copied_ok, copied,
                        text.isEmpty() ? "/" : text), Toast.LENGTH_LONG).show();
                // The project list is reloaded so the upload shows up on the main screen.
                activity.refreshProjects();
                return;
            }
        }
    }

    @Override public Object run() throws IOException {
        MainActivity activity = (MainActivity) owner;
        FileRecord project = (FileRecord) payload;
        // destination is the URL prefix for the target folder. The uploaded name is appended to it
        // after encoding.
        String destination = ImportHelper.getCloudClient(activity).buildUrl(text);
        BookArchive client = ImportHelper.getCloudClient(activity);
        String main = project.title;
        String name = project.fileName;
        // project.title is the source passed to copy, and fileName is the name it gets in the
        // cloud.
        client.copy(main, destination + BookArchive.encodePathSegment(name));
        String companion = project.coverName;
        // The content is scanned only for type "x" files with no known companion whose variant
        // does not match [dxp]8[024-9]. "x81" and "x83" are scanned, "x84" is not.
        if (companion == null && FileExtensions.extensionOf(name).equals("x")
                && !FileExtensions.normalizedExtension(name).matches("[dxp]8[024-9]")) {
            // zugehörige Datei aus dem Inhalt der Hauptdatei bestimmen
            tender.BillOfQuantities typeScan = new tender.BillOfQuantities();
            // The stream is closed by try-with-resources once parsing ends, even when parse
            // throws.
            try (InputStream peek = ImportHelper.openSource(activity, main)) {
                typeScan.parse(peek);
            }
            // The parsed boqId picks the cached companion. A null result leaves only the main file
            // to upload.
            companion = ImportHelper.findCachedSource(activity, project,
                    typeScan.boqId);
        }
        // A companion equal to the main file is not uploaded twice. Its last path segment is used
        // as is, while the main name goes through BookArchive.encodePathSegment.
        if (companion != null && !companion.equals(main)) {
            client.copy(companion, destination.concat(companion.substring(companion.lastIndexOf('/') + 1)));
            // Two files were uploaded, the main file and its companion.
            return 2;
        }
        return 1;
    }
}

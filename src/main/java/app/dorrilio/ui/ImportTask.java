/*
 * Runs one cloud step as a Callable chosen by kind, casting target and argument to the types that
 * kind expects, so a caller must pair them to match or the call fails with a ClassCastException.
 * The storing branch downloads the document under the record's title, then possibly a cover, then
 * its version text, and writes these into the record it was given before saving the entry file.
 * When writing or parsing a stream fails, the stream is closed, any close error is attached as
 * suppressed, and the first error is rethrown.
 */
package app.dorrilio.ui;

import android.content.Context;

import tender.BillOfQuantities;

import app.webdav.BookArchive;

import de.braridex.dorrilio.MainActivity;

import tender.FileExtensions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;

/// Hintergrundarbeit zu einem Projekt: Art 0 holt einen Eintrag, Art 1 liest
/// den Text eines Projekts, jede andere Art legt das Projekt samt einer
/// eventuell zugehoerigen Datei im Cache ab (zurueck kommt dann null).
public final class ImportTask implements Callable<Object> {

    /**
     * An archive client, a context or a MainActivity, depending on kind.
     */
    public final Object target;
    /**
     * A directory path for kind 0, otherwise the FileRecord to work on.
     */
    public final Serializable argument;
    public final int kind;

    public ImportTask(Object target, Serializable argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object call() throws IOException {
        switch (kind) {
            case 0: {
                BookArchive client = (BookArchive) target;
                return client.listDirectory((String) argument);
            }
            case 1: {
                Context context = (Context) target;
                FileRecord project = (FileRecord) argument;
                // Only the record's title is used, and the client comes from the given context.
                return ImportHelper.getCloudClient(context).getVersion(project.title);
            }
            default: {
            MainActivity activity = (MainActivity) target;
            FileRecord project = (FileRecord) argument;
            BookArchive client = ImportHelper.getCloudClient(activity);
            String key = project.title;
            String fileName = project.fileName;
            // The record's title serves both as the remote key and as the cache key.
            InputStream in = client.download(key);
            try {
                File file = CloudCache.getOrCreateFile(activity, key);
                // Parent folders are created first so writing does not fail for a nested key.
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                CloudCache.writeStreamToFile(file, in);
            } catch (Throwable error) {
                try {
                    in.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            // On success the stream is closed here, after writing, because the catch above only
            // closes it on failure.
            in.close();
            // A cover is only searched when none is set and the media kind is "x", skipping format
            // codes like "d80" or "p84"; "x81" and "x83" are searched.
            if (project.coverName == null && !FileExtensions.normalizedExtension(fileName).matches("[dxp]8[024-9]")
                    && FileExtensions.extensionOf(fileName).equals("x")) {
                // The cached copy is parsed rather than the remote one, and its boqId is used to
                // look up a cover among cached sources.
                BillOfQuantities typeScan = new BillOfQuantities();
                InputStream cached = CloudCache.openCachedStream(activity, key);

                try {
                    typeScan.parse(cached);
                } catch (Throwable error) {
                    try {
                        cached.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }

                    throw error;
                }

                cached.close();
                String boqId = typeScan.boqId;
                project.coverName = ImportHelper.findCachedSource(activity, project, boqId);
            }

            // A cover that was already set, or one just found, is downloaded into the cache the
            // same way as the document.
            if (project.coverName != null) {
                InputStream cover = ImportHelper.getCloudClient(activity).download(project.coverName);

                try {
                    File file = CloudCache.getOrCreateFile(activity, project.coverName);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }

                    CloudCache.writeStreamToFile(file, cover);
                } catch (Throwable error) {
                    try {
                        cover.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }

                    throw error;
                }

                cover.close();
            }

            try {
                project.text = ImportHelper.getCloudClient(activity).getVersion(key);
            } catch (IOException readError) {
                project.text = "";
            }

            // The entry file is written before the record is marked stored offline.
            CloudCache.writeEntryFile(activity, project);
            project.storedOffline = true;
            // A static title equal to this key is reset to null once the document is stored.
            if (key.equals(ImportHelper.cachedDocumentTitle)) {
                ImportHelper.cachedDocumentTitle = null;
            }
            // The storing branch reports through the changed record, not through a return value.
            return null;
            }
        }
    }
}

/*
 * Runs one cloud folder operation off the main thread, chosen by kind. Kind 0 creates the folder
 * folderName inside activity.selectedPath with a WebDAV MKCOL request and returns null. Any other
 * kind returns activity.browser's listing of the path held in folderName. Failures reach the
 * caller as DavException.
 */
package app.dorrilio.ui;

import de.braridex.dorrilio.CloudFolderBrowserActivity;

import java.io.IOException;

import app.webdav.BookArchive;
import app.webdav.DavException;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Nebenthread: Cloud-Ordner anlegen oder auflisten. */
public final class CloudFolderTask implements IoTask {

    public final CloudFolderBrowserActivity activity;
    public final String folderName;
    public final int kind;

    public CloudFolderTask(CloudFolderBrowserActivity activity, String folderName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.folderName = folderName;
    }

    @Override public Object run() throws IOException {
        switch (kind) {
            case 0: {
                BookArchive archive = activity.browser;
                // selectedPath is concatenated with no separator, so it must already end in "/".
                // For example, "/dav/books/" and "New" give "/dav/books/New/".
                String path = (activity.selectedPath + BookArchive.encodePathSegment(folderName)).concat("/");
                try {
                    OkHttpClient client = BookArchive.HTTP_CLIENT;
                    Request.Builder builder = archive.newRequest(path);
                    // MKCOL is the WebDAV method that creates a collection, and it is sent without
                    // a body.
                    builder.method("MKCOL", null);
                    Request request = builder.build();
                    // try-with-resources closes the response on every exit, including both throws.
                    try (Response response = client.newCall(request).execute()) {
                        int code = response.code();
                        // 401 and 403 are rejected credentials or access, so they get kind 3. Kind
                        // 6 is kept for other unexpected statuses.
                        if (code == 401 || code == 403) {
                            throw new DavException(3, code, path, null);
                        }
                        // 405: Ordner gibt es schon
                        if (code != 201 && code != 405) {
                            throw new DavException(6, code, path, null);
                        }
                        return null;
                    }
                } catch (DavException e) {
                    // A DavException thrown above is rethrown unchanged. Without this catch it
                    // would be wrapped again as kind 5 with status 0 by the IOException handler
                    // below.
                    throw e;
                } catch (IOException e) {
                    throw new DavException(5, 0, e.getMessage(), e);
                }
            }
            default:
                // For listing, folderName carries the directory path to list rather than a new
                // folder name.
                return activity.browser.listDirectory(folderName);
        }
    }
}

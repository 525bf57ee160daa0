/*
 * Immutable entry from a directory listing: normalized href, decoded name, directory flag and a
 * version string, the etag or else last-modified date.
 */
package app.webdav;

public final class DavEntry {
    public final String etag;
    public final String href;
    public final boolean isDirectory;
    public final String name;

    public DavEntry(String href, String name, String etag, boolean isDirectory) {
        this.href = href;
        this.name = name;
        this.isDirectory = isDirectory;
        this.etag = etag;
    }
}

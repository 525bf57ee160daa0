/*
 * Immutable record of one hit. The four-argument constructor makes a local hit with cloud false
 * and an empty hash, while the six-argument one sets every field.
 */
package app.dorrilio.ui;

/**
 * A file found by a scan: a local import or document, or a cloud file ({@code cloud}) with the
 * version its listing gave ({@code hash}).
 */
public final class SearchHit {
    public final String path;
    public final String fileName;
    public final String folder;
    public final String folderName;
    public final boolean cloud;
    /**
     * Empty for local hits; for cloud hits it holds whatever version string the caller passes.
     */
    public final String hash;

    public SearchHit(String path, String fileName, String folder, String folderName) {
        this(path, fileName, folder, folderName, false, "");
    }

    public SearchHit(String path, String fileName, String folder, String folderName, boolean cloud, String hash) {
        this.path = path;
        this.fileName = fileName;
        this.folder = folder;
        this.folderName = folderName;
        this.cloud = cloud;
        this.hash = hash;
    }
}

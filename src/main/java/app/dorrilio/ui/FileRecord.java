package app.dorrilio.ui;

import java.io.Serializable;
import java.util.ArrayList;

import app.webdav.BookArchive;

/**
 * LV file entry kept across screens; serialize and parse share the field order title, file name,
 * path, flag, cover, tags, text.
 */
public final class FileRecord implements Serializable {
    public final String title;
    public final String fileName;
    public final String path;
    public final boolean cloud;
    public final ArrayList tags = new ArrayList();

    public String coverName;
    public String text = "";
    public boolean storedOffline;
    /**
     * Transient, so it is dropped when the record travels as a Serializable extra.
     */
    public transient boolean outdated;


    public FileRecord(String title, String fileName, String path, boolean cloud) {
        this.title = title;
        this.fileName = fileName;
        this.path = path;
        this.cloud = cloud;
    }

    public final String serialize() {
        return title + "\n" + fileName + "\n" + path + "\n" + (cloud ? "1" : "0") + "\n"
                + (coverName == null ? "" : coverName) + "\n" + String.join("\t", tags) + "\n"
                + (text == null ? "" : text);
    }

    public static FileRecord parse(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        // The limit 7 keeps trailing empty fields, so a record with empty text still yields seven
        // parts, and leaves the text's own line breaks in the last part.
        final String[] part = serialized.split("\n", 7);
        if (part.length < 6) {
            return null;
        }
        final boolean cloud = part[3].equals("1");
        final FileRecord record = new FileRecord(cloud ? BookArchive.normalizeUrl(part[0]) : part[0],
                part[1], part[2], cloud);
        // An empty cover field reads back as null, matching how serialize writes a null cover.
        record.coverName = part[4].isEmpty() ? null : cloud ? BookArchive.normalizeUrl(part[4]) : part[4];
        // An empty field means no tags; splitting "" would otherwise add one empty tag.
        if (!part[5].isEmpty()) {
            for (String tag : part[5].split("\t")) {
                record.tags.add(cloud ? BookArchive.normalizeUrl(tag) : tag);
            }
        }
        if (part.length > 6) {
            record.text = part[6];
        }
        return record;
    }

    /**
     * Last path segment without trailing slashes, e.g. "/books/lv/" gives "lv"; with no usable
     * path, the file name minus its last extension, e.g. "a.b.x" gives "a.b".
     */
    public final String folderName() {
        String folder = path == null ? "" : path.trim();
        while (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        folder = folder.substring(folder.lastIndexOf('/') + 1).trim();
        if (folder.isEmpty()) {
            final int dot = fileName.lastIndexOf('.');
            return dot < 0 ? fileName : fileName.substring(0, dot);
        }
        return folder;
    }
}

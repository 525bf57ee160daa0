package app.dorrilio.ui;

/**
 * A non-null folder marks a folder row; otherwise it is a file row with hitCount.
 */
public final class SearchRow {
    public final FileRecord entry;
    public final FolderPair folder;
    public final int hitCount;

    public SearchRow(FileRecord e, int h) {
        entry = e; hitCount = h; folder = null;
    }

    public SearchRow(FolderPair r) {
        entry = r.config;
        hitCount = 0;
        folder = r;
    }
}

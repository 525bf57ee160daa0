/*
 * Holds one search-result row: a file with its hit count, or a folder pair whose config serves as
 * the entry with zero hits. A null folder marks a file row.
 */
package app.dorrilio.ui;

public final class SearchRow {
    public final FileRecord entry;
    public final FolderPair folder;
    public final int hitCount;

    public SearchRow(FileRecord entry, int hitCount) {
        this.entry = entry; this.hitCount = hitCount; folder = null;
    }

    public SearchRow(FolderPair pair) {
        entry = pair.config;
        hitCount = 0;
        folder = pair;
    }
}

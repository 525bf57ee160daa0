/*
 * Holds a fixed key and item, plus an inclusion flag that starts false and a note that starts
 * empty.
 */
package tender;

/**
 * Pairs a key with an item, together with an inclusion flag and a note.
 */
public final class PendingItem {

    public final String key;
    public final ArchiveItem position;
    public boolean included;
    public String note = "";

    public PendingItem(String key, ArchiveItem position) {
        this.key = key;
        this.position = position;
    }
}

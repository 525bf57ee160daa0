/*
 * Pairs a FileRecord config with an ArchiveItem source, immutable once constructed.
 */
package app.dorrilio.ui;

import tender.ArchiveItem;

public final class FolderPair {

    public final ArchiveItem source;
    public final FileRecord config;

    public FolderPair(FileRecord config, ArchiveItem source) {
        this.config = config;
        this.source = source;
    }
}

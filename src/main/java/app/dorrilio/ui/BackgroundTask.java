/*
 * Wraps one background step as an IoTask whose run returns the step's result; kind picks the step,
 * and target is cast to the Context or activity that step needs. Kind 7 walks every stored entry
 * file, parses it and moves both the title's cached file and its cover to the current storage
 * root.
 */
package app.dorrilio.ui;

import android.content.Context;

import de.braridex.dorrilio.LongTextActivity;
import de.braridex.dorrilio.PositionsActivity;

import java.io.File;
import java.io.IOException;

/**
 * Background step of the given kind: 2 start job, 4 cloud client, 5 long text document,
 * 6 positions document, 7 moves the cached cloud files to the storage just chosen.
 */
public final class BackgroundTask implements IoTask {

    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object run() throws IOException {
        switch (kind) {
        case 4:
            return ImportHelper.getCloudClient((Context) target);
        case 5:
            LongTextActivity longText = (LongTextActivity) target;
            return ImportHelper.loadDocument(longText, longText.file, true);
        case 6:
            PositionsActivity positions = (PositionsActivity) target;
            return ImportHelper.loadDocument(positions, positions.project, true);
        case 7:
            Context ctx = (Context) target;
            // The same move App.onCreate runs at start; CloudCache.privateStorage is already set.
            File[] records = CloudCache.getCloudCacheDir(ctx).listFiles(new LvFileFilter(1));
            // listFiles gives null when the cloud dir cannot be listed, and then nothing is moved.
            if (records != null) {
                for (File file : records) {
                    String content = CloudCache.readFile(file);
                    // Unreadable or unparsable entry files are skipped, so one bad entry does not
                    // stop the move.
                    FileRecord record = content == null ? null : FileRecord.parse(content);
                    if (record != null) {
                        // The title is the cloud path the index is keyed by; migrateFile skips
                        // files that were already moved.
                        CloudCache.migrateFile(ctx, record.title);
                        if (record.coverName != null) CloudCache.migrateFile(ctx, record.coverName);
                    }
                }
            }
            return null;
        default:
            // Kind 2, the start job of App: its result is ignored and it has nothing left to do.
            return null;
        }
    }
}

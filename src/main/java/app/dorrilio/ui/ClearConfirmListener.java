/*
 * Clears one of two stores after the user confirms, picking the branch from kind; the which
 * argument is not read. Kind 0 deletes every file named in the CloudCache index, prunes parent
 * folders left empty, saves an empty index, then deletes the cloud cache files matched by
 * LvFileFilter(2). Any other kind deletes the files from ImportHelper.listImportFiles and wipes
 * the import_projects preferences. Both branches end by refreshing the host's summaries.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/** Confirms clearing the file cache (kind 0) or the imported files (other kinds). */
public final class ClearConfirmListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final SettingsFragment host;

    public ClearConfirmListener(SettingsFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0:
            Context context = host.requireContext();
            // Holding the CloudCache class lock keeps the index load, file deletions and index
            // save together for any code that locks the same object.
            synchronized (CloudCache.class) {
                Properties index = CloudCache.loadIndex(context);
                // Index values are relative paths resolved against the Lv directory; the loop
                // walks a snapshot copy of them.
                for (Object relativePath : new ArrayList<>(index.values())) {
                    File file = new File(CloudCache.getLvDir(context), String.valueOf(relativePath));
                    // The delete result is ignored, so a file that is already gone is skipped
                    // without error.
                    file.delete();
                    // Remove subfolders left empty
                    File parent = file.getParentFile();
                    // Only the direct parent is pruned, and never the Lv directory itself:
                    // deleting a/b/x removes a/b if it is now empty, but leaves a in place.
                    if (parent != null && !parent.equals(CloudCache.getLvDir(context))) {
                        String[] rest = parent.list();
                        if (rest != null && rest.length == 0) {
                            parent.delete();
                        }
                    }
                }
                index.clear();
                CloudCache.saveIndex(context, index);
                File[] staged = CloudCache.getCloudCacheDir(context).listFiles(new LvFileFilter(2));
                if (staged != null) {
                    for (File file : staged) {
                        file.delete();
                    }
                }
            }
            host.refreshSummaries();
            break;
        default:
            Context ctx = host.requireContext();
            ArrayList<File> imported = ImportHelper.listImportFiles(ctx);
            for (File file : imported) {
                file.delete();
            }
            // Clears the whole import_projects file, not only the entries for the deleted files.
            ctx.getSharedPreferences("import_projects", Context.MODE_PRIVATE).edit().clear().apply();
            host.refreshSummaries();
            break;
        }
    }
}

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
    public final void onClick(DialogInterface _d, int _w) {
        switch (kind) {
        case 0:
            Context ctx0 = host.requireContext();
            // Index load, file deletion, index save and staged-file removal all run under one lock
            // on CloudCache.class.
            synchronized (CloudCache.class) {
                Properties idx = CloudCache.loadIndex(ctx0);
                for (Object rel : new ArrayList<>(idx.values())) {
                    File f = new File(CloudCache.getLvDir(ctx0), String.valueOf(rel));
                    f.delete();
                    // Remove subfolders left empty
                    File parent = f.getParentFile();
                    // The Lv dir itself is never removed, and only one level is checked. For
                    // "a/b/x" an empty b is deleted but a is kept.
                    if (parent != null && !parent.equals(CloudCache.getLvDir(ctx0))) {
                        // list() returns null on I/O error, in which case the folder is left
                        // alone.
                        String[] rest = parent.list();
                        if (rest != null && rest.length == 0) {
                            parent.delete();
                        }
                    }
                }
                idx.clear();
                CloudCache.saveIndex(ctx0, idx);
                // Staged files matched by LvFileFilter(2) are removed too, still inside the lock.
                File[] staged0 = CloudCache.getCloudCacheDir(ctx0).listFiles(new LvFileFilter(2));
                if (staged0 != null) {
                    for (File file : staged0) {
                        file.delete();
                    }
                }
            }
            host.refreshSummaries();
            break;
        default:
            Context ctx = host.requireContext();
            // Import deletion runs without the CloudCache lock. The import_projects preferences
            // are cleared after the files.
            ArrayList<File> imported = ImportHelper.listImportFiles(ctx);
            for (File file : imported) {
                file.delete();
            }
            ctx.getSharedPreferences("import_projects", Context.MODE_PRIVATE).edit().clear().apply();
            host.refreshSummaries();
            break;
        }
    }
}

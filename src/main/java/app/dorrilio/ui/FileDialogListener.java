/*
 * Handles clicks from three dialogs of the main screen, chosen by kind, and turns each click into
 * a MainActivity call. Kind 0 maps a position in a folder list to an import target. Kind 1 imports
 * into a typed folder name. Any other kind handles the actions menu for one project: open the
 * cloud browser, remove the offline copy, or download the file.
 */
package app.dorrilio.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.MainActivity;

import java.io.File;
import java.util.ArrayList;

/** Klick im Auswahldialog für Zielordner und Projekte. */
public final class FileDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public FileDialogListener(MainActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ArrayList<String> folders = (ArrayList<String>) first;
                ArrayList files = (ArrayList) second;
                // The list holds the folders plus two extra rows. With folders ["A", "B"],
                // positions 0 and 1 import into A and B, position 2 asks for a new name, and
                // position 3 imports with an empty folder.
                if (which < folders.size()) {
                    activity.importFiles(files, folders.get(which));
                } else if (which == folders.size()) {
                    activity.showRenameImportDialog(files, "");
                } else {
                    activity.importFiles(files, "");
                }
            }
                return;
            case 1: {
                ArrayList files = (ArrayList) first;
                // Slashes become spaces so the name cannot nest folders. Because trim runs before
                // replace, " a/ " turns into "a " with a trailing space.
                String folder = ((EditText) second).getText().toString()
                        .trim().replace("/", " ");
                activity.importFiles(files, folder);
            }
                return;
            default: {
                CharSequence[] entries = (CharSequence[]) first;
                FileRecord proj = (FileRecord) second;
                // The last entry always opens the cloud folder browser. activeProject keeps the
                // file for when its result comes back.
                if (which == entries.length - 1) {
                    activity.activeProject = proj;
                    activity.downloadLauncher.launch(new Intent(activity, CloudFolderBrowserActivity.class));
                } else {
                    // Index 1 removes only the offline copy, and only for a file stored offline.
                    // Every other index stores or updates the file offline.
                    boolean removeOffline = proj.storedOffline && which == 1;
                    String main = proj.title;
                    if (removeOffline) {
                        // Cache-Kopie entfernen
                        CloudCache.removeCachedFile(activity, main);
                        // The cached file is named sha1Hex(main) plus ".lv" inside getCloudCacheDir.
                        new File(CloudCache.getCloudCacheDir(activity), CloudCache.sha1Hex(main) + ".lv").delete();
                        String companion = proj.coverName;
                        if (companion != null) CloudCache.removeCachedFile(activity, companion);
                        // The flag is cleared and the adapter notified so the row redraws without
                        // the offline state.
                        proj.storedOffline = false;
                        activity.listAdapter.notifyDataSetChanged();
                    } else {
                        ArrayList single = new ArrayList<>();
                        single.add(proj);
                        // The file is wrapped in a one-element list to match downloadFiles. null
                        // goes where ProjectDialogListener passes a MainRunnable.
                        activity.downloadFiles(single, null);
                    }
                }
            }
                return;
        }
    }
}

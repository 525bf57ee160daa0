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

    @Override public void onClick(DialogInterface di, int which) {
        switch (kind) {
            case 0: {
                ArrayList<String> folders = (ArrayList<String>) first;
                ArrayList files = (ArrayList) second;
                // Button indices follow the folder list. 0 to size-1 pick an existing folder, size
                // asks for a new name, and anything past that copies with an empty folder name.
                // With 3 folders, 0–2 copy, 3 prompts and 4 copies to "".
                if (which < folders.size()) {
                    activity.copyToFolder(files, folders.get(which));
                } else if (which == folders.size()) {
                    activity.promptFolderName(files, "");
                } else {
                    activity.copyToFolder(files, "");
                }
            }
                return;
            case 1: {
                ArrayList files = (ArrayList) first;
                // Slashes become spaces here, so "a/b" gives "a b". Empty input is not rejected
                // and copies with an empty folder name.
                String folder = ((EditText) second).getText().toString()
                        .trim().replace("/", " ");
                activity.copyToFolder(files, folder);
            }
                return;
            default: {
                CharSequence[] entries = (CharSequence[]) first;
                ProjectEntry proj = (ProjectEntry) second;
                // The last entry always opens the cloud folder browser. pendingEntry keeps the
                // project for when its result comes back.
                if (which == entries.length - 1) {
                    activity.pendingEntry = proj;
                    activity.folderPicker.a(new Intent(activity, CloudFolderBrowserActivity.class));
                } else {
                    // Index 1 removes only the offline copy, and only for a cached project. Every
                    // other index removes the project from the list.
                    boolean offline = proj.cached && which == 1;
                    String main = proj.path;
                    if (offline) {
                        // Cache-Kopie entfernen
                        CloudCache.removeCachedFile(activity, main);
                        // The cached file is named cacheName(main) plus ".lv" inside cacheFolder.
                        new File(CloudCache.cacheFolder(activity), CloudCache.cacheName(main) + ".lv").delete();
                        String companion = proj.companionPath;
                        if (companion != null) CloudCache.removeCachedFile(activity, companion);
                        proj.cached = false;
                        activity.adapter.notifyDataSetChanged();
                    } else {
                        ArrayList single = new ArrayList<>();
                        single.add(proj);
                        activity.removeProjects(single, null);
                    }
                }
            }
                return;
        }
    }
}

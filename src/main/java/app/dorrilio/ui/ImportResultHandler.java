/*
 * Serves MainActivity in two roles. As an activity-result callback it either copies picked Uris
 * into the import area, reports the count and lets the user assign them to a project (kind 0), or
 * it starts a cloud copy into the active project for a picked folder path (any other kind). As an
 * IoTask, run builds the sorted list of search matches together with the cloud records of the
 * stored projects. kind is fixed per instance, so each role needs its own instance.
 */
package app.dorrilio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import com.lvcompass.R;

import de.braridex.dorrilio.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Verarbeitet importierte Dateien und die Ordnerauswahl; run() laedt die sortierte Dateiliste. */
public final class ImportResultHandler implements ActivityResultCallback, IoTask {
    /**
     * kind 0 handles a picked list of Uris to import; any other kind handles an activity result
     * that carries a folder path.
     */
    public final int kind;

    /**
     * Used both as the Context and for its project state: activeProject, rescanProjects and the
     * import dialogs.
     */
    public final MainActivity activity;

    public ImportResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Merges the collected search results with the cloud records of the stored projects. Sort
     * kind 2 puts local records first, then orders by path and file name.
     */
    @Override
    public Object run() {
        ItemList itemList = new ItemList();
        // Raw lists: hits and itemList start empty and go to SearchUtils.collectResults, and the
        // list buildMatches returns must accept adds.
        ArrayList hits = new ArrayList();
        SearchUtils.collectResults(activity, hits, itemList);
        ArrayList records = SearchUtils.buildMatches(hits);
        Iterator it = ProjectStorage.loadProjects(activity).iterator();
        while (it.hasNext()) {
            FileRecord fileRecord = (FileRecord) it.next();
            // Only records flagged cloud are taken from the stored projects.
            if (fileRecord.cloud) {
                records.add(fileRecord);
            }
        }
        Collections.sort(records, new SortComparator(2));
        return records;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                // The cast requires that kind 0 instances are registered for a launcher whose
                // result is a List of Uri.
                List uris = (List) result;
                // A null or empty list returns without a toast.
                if (uris == null) {
                    return;
                }
                if (!uris.isEmpty()) {
                    ArrayList imported = new ArrayList();
                    String message = null;
                    int copied = 0;
                    Iterator it = uris.iterator();
                    while (it.hasNext()) {
                        // Each Uri is copied on its own. A failure keeps only the latest error
                        // message and the loop goes on.
                        try {
                            // next() runs inside the try, so the loop moves past a Uri whose copy
                            // throws and never retries it.
                            imported.add(ImportHelper.copyUriToImport(activity, (Uri) it.next()));
                            copied++;
                        } catch (Exception e) {
                            message = AsyncUtils.errorMessage(activity, e);
                        }
                    }
                    // The error text is shown only when no copy succeeded. Four Uris with one
                    // failure give the success text with 3, and the error is not shown.
                    if (message == null || copied != 0) {
                        // When every copy fails, copied stays 0 and the last error is shown.
                        message = activity.getString(R.string.imported_ok, copied);
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    if (!imported.isEmpty()) {
                        activity.rescanProjects();
                        ArrayList projectNames = new ArrayList();
                        // Project names are all values of "import_projects", trimmed. Blank values
                        // and exact duplicates are dropped.
                        Iterator storedNames = activity.getSharedPreferences("import_projects", Context.MODE_PRIVATE).getAll().values().iterator();
                        while (storedNames.hasNext()) {
                            // String.valueOf accepts non-String preference values. Duplicates are
                            // checked after trimming, so "A" and "A " count once.
                            String name = String.valueOf(storedNames.next()).trim();
                            if (!name.isEmpty() && !projectNames.contains(name)) {
                                projectNames.add(name);
                            }
                        }
                        projectNames.sort(new SortComparator(1));
                        // With no known project, the rename dialog opens directly with an empty
                        // name.
                        if (projectNames.isEmpty()) {
                            activity.showRenameImportDialog(imported, "");
                            return;
                        }
                        // Two fixed entries follow the names. An index below projectNames.size() is
                        // a project name, and the last two are new project and imported folder.
                        CharSequence[] labels = new CharSequence[projectNames.size() + 2];
                        for (int index = 0; index < projectNames.size(); index++) {
                            labels[index] = (CharSequence) projectNames.get(index);
                        }
                        labels[projectNames.size()] = activity.getString(R.string.new_project);
                        labels[projectNames.size() + 1] = activity.getString(R.string.imported_folder);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                        alertBuilder.setTitle(R.string.choose_project_title);
                        // The listener gets the same projectNames list the labels were built from,
                        // along with the imported files.
                        alertBuilder.setItems(labels, new FileDialogListener(activity, projectNames, imported, 0));
                        alertBuilder.show();
                        return;
                    }
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) result;
                // Any result other than RESULT_OK is ignored.
                if (activityResult.getResultCode() != Activity.RESULT_OK) {
                    // A cancelled picker gives a result other than RESULT_OK.
                    return;
                }
                Intent intent = activityResult.getData();
                // Needs both the result intent and an active project. A missing "path" extra is
                // passed on as null.
                if (intent != null && activity.activeProject != null) {
                    String path = intent.getStringExtra("path");
                    // The dialog has no cancel action, so it stays until code dismisses it; the
                    // same dialog is handed to the second task and to the callback.
                    AlertDialog busyDialog = CloudCache.showBusyDialog(activity, R.string.busy_copy, null);
                    // The active project goes to the kind 2 task and the busy dialog to the kind 3
                    // task, both with the same path.
                    AsyncUtils.postTask(new CloudLoadTask(activity, activity.activeProject, path, 2), new CloudLoadTask(activity, busyDialog, path, 3), new ResultCallback(activity, busyDialog, 0));
                    return;
                }
                return;
        }
    }
}

package app.dorrilio.ui;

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

    public final MainActivity activity;

    public ImportResultHandler(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    /**
     * Merges the collected search results with the encrypted records of the stored projects. Sort
     * kind 2 puts unencrypted records first, then orders by path and file name.
     */
    @Override
    public Object run() {
        FileSlot headerItem = MainActivity.HEADER_ITEM;
        MainActivity activity = this.activity;
        List knownPrefixes = SearchUtils.knownPrefixes;
        ItemList itemList = new ItemList();
        ArrayList arrayList = new ArrayList();
        SearchUtils.collectResults(activity, arrayList, itemList);
        ArrayList arrayList2 = SearchUtils.buildMatches(arrayList);
        Iterator it = ProjectStorage.loadProjects(activity).iterator();
        while (it.hasNext()) {
            FileRecord fileRecord = (FileRecord) it.next();
            // Only records flagged encrypted are taken from the stored projects.
            if (fileRecord.encrypted) {
                arrayList2.add(fileRecord);
            }
        }
        Collections.sort(arrayList2, new SortComparator(2));
        return arrayList2;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                List list = (List) obj;
                MainActivity activity = this.activity;
                FileSlot headerItem = MainActivity.HEADER_ITEM;
                // A null or empty list returns without a toast.
                if (list == null) {
                    return;
                }
                if (!list.isEmpty()) {
                    ArrayList arrayList = new ArrayList();
                    String str = null;
                    int i = 0;
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        // Each Uri is copied on its own. A failure keeps only the latest error
                        // message and the loop goes on.
                        try {
                            arrayList.add(ImportHelper.copyUriToImport(activity, (Uri) it.next()));
                            i++;
                        } catch (Exception e) {
                            str = AsyncUtils.errorMessage(activity, e);
                        }
                    }
                    // The error text is shown only when no copy succeeded. Four Uris with one
                    // failure give the success text with 3, and the error is not shown.
                    if (str == null || i != 0) {
                        str = activity.getString(R.string.imported_ok, Integer.valueOf(i));
                    }
                    Toast.makeText(activity, str, 1).show();
                    if (!arrayList.isEmpty()) {
                        activity.rescanProjects();
                        ArrayList arrayList2 = new ArrayList();
                        // Project names are all values of "import_projects", trimmed. Blank values
                        // and exact duplicates are dropped.
                        Iterator it2 = activity.getSharedPreferences("import_projects", 0).getAll().values().iterator();
                        while (it2.hasNext()) {
                            String trim = String.valueOf(it2.next()).trim();
                            if (!trim.isEmpty() && !arrayList2.contains(trim)) {
                                arrayList2.add(trim);
                            }
                        }
                        arrayList2.sort(new SortComparator(1));
                        // With no known project, the rename dialog opens directly with an empty
                        // name.
                        if (arrayList2.isEmpty()) {
                            activity.showRenameImportDialog(arrayList, "");
                            return;
                        }
                        // Two fixed entries follow the names. An index below arrayList2.size() is
                        // a project name, and the last two are new project and imported folder.
                        CharSequence[] charSequenceArr = new CharSequence[arrayList2.size() + 2];
                        for (int index = 0; index < arrayList2.size(); index++) {
                            charSequenceArr[index] = (CharSequence) arrayList2.get(index);
                        }
                        charSequenceArr[arrayList2.size()] = activity.getString(R.string.new_project);
                        charSequenceArr[arrayList2.size() + 1] = activity.getString(R.string.imported_folder);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                        alertBuilder.setTitle(R.string.choose_project_title);
                        FileDialogListener fileDialogListener = new FileDialogListener(activity, arrayList2, arrayList, 0);
                        alertBuilder.setItems(charSequenceArr, fileDialogListener);
                        alertBuilder.show();
                        return;
                    }
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                MainActivity activity2 = this.activity;
                FileSlot headerItem2 = MainActivity.HEADER_ITEM;
                // -1 is Activity.RESULT_OK; any other result is ignored.
                if (activityResult.getResultCode() != -1) {
                    return;
                }
                Intent intent = activityResult.getData();
                // Needs both the result intent and an active project. A missing "path" extra is
                // passed on as null.
                if (intent != null && activity2.activeProject != null) {
                    String stringExtra = intent.getStringExtra("path");
                    FileRecord fileRecord = activity2.activeProject;
                    AlertDialog busyDialog = CloudCache.showBusyDialog(activity2, R.string.busy_copy, null);
                    AsyncUtils.postTask(new CloudLoadTask(activity2, fileRecord, stringExtra, 2), new CloudLoadTask(activity2, busyDialog, stringExtra, 3), new ResultCallback(activity2, busyDialog, 0));
                    return;
                }
                return;
        }
    }
}

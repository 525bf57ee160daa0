package app.dorrilio.ui;

import android.content.Context;
import android.content.DialogInterface;

import de.braridex.dorrilio.MainActivity;

import java.util.ArrayList;

/** Klick in einem Projektdialog. */
public final class ProjectDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final ArrayList projects;
    public final FileRecord project;
    public final int kind;

    public ProjectDialogListener(MainActivity activity, ArrayList projects, FileRecord project, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.projects = projects;
        this.project = project;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // kind 0 downloads every entry in projects, then opens project.
                activity.downloadFiles(projects,
                        new MainRunnable(activity, project, 6));
                return;
            default:
                // Button 0 asks for a folder name, given all file names and prefilled with the
                // value stored under this file's name in import_projects, or empty if none. Any
                // other button forgets the import of project.title and reloads the list.
                if (which == 0) {
                    ArrayList<String> fileNames = new ArrayList<>();
                    for (Object entry : projects) fileNames.add(((FileRecord) entry).fileName);
                    activity.showRenameImportDialog(fileNames,
                            activity.getSharedPreferences("import_projects",
                                    Context.MODE_PRIVATE).getString(project.fileName, ""));
                } else {
                    ImportHelper.deleteImported(activity, project.title);
                    activity.rescanProjects();
                }
                return;
        }
    }
}

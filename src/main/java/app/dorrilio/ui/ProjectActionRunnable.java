/*
 * Performs one action on a ProjectEntry for MainActivity, chosen by the action code. Code 0 opens
 * the cloud folder browser for the project's first file, 1 shows the rename dialog with its file
 * names, 2 asks to remove it, and 3 hides it. Any other code deletes its imported files and
 * rescans. Code 2 builds a second runnable with code 4, so removal reuses the default branch.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lvcompass.R;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ProjectActionRunnable implements Runnable {

    public final int action;
    public final MainActivity activity;
    public final ProjectEntry project;

    public ProjectActionRunnable(final MainActivity activity, final ProjectEntry project, final int action) {
        this.action = action;
        this.activity = activity;
        this.project = project;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Assumes a non-empty file list, since get(0) throws otherwise. activeProject is
                // set before the browser is launched.
                activity.activeProject = project.files.get(0);
                activity.downloadLauncher.launch(new Intent(activity, CloudFolderBrowserActivity.class));
                break;

            case 1:
                ArrayList names = new ArrayList<>();

                ArrayList files = project.files;
                int count = files.size();
                for (int i = 0; i < count; i++) {
                    names.add(((FileRecord) files.get(i)).fileName);
                }

                // The saved name is looked up in "import_projects" under the first file's name,
                // with "" when none was saved.
                activity.showRenameImportDialog(names, activity.getSharedPreferences("import_projects", Context.MODE_PRIVATE).getString(
                        project.files.get(0).fileName, ""
                ));
                break;

            case 2:
                final ProjectActionRunnable task = new ProjectActionRunnable(
                        activity, project, 4
                );

                // A single-file project is removed at once. Larger ones confirm first, showing the
                // file count, and OK is wired to a ClickHandler holding the code-4 task; cancel
                // does nothing.
                if (project.files.size() == 1) {
                    task.run();
                } else {
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(
                            R.string.remove_project_confirm,
                            project.files.size()
                    ));
                    builder.setPositiveButton(android.R.string.ok, new ClickHandler(2, task));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                break;

            case 3:
                // The stored set is copied before adding, because a set returned by getStringSet
                // must not be modified. Hidden entries are keyed by project.name.
                final Set<String> hidden = new HashSet<>(ImportHelper.getHiddenIds(activity));
                hidden.add(project.name);

                activity.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE).edit()
                        .putStringSet("hidden", hidden).apply();

                activity.showProjects(activity.projectList);
                Toast.makeText(activity, activity.getString(
                        R.string.project_hidden,
                        project.getDisplayName()
                ), Toast.LENGTH_LONG).show();
                break;

            default:
                // Each file is deleted by its title. The project list is then rescanned rather
                // than redrawn from the cached list.
                for (Object file : project.files) {
                    ImportHelper.deleteImported(activity, ((FileRecord) file).title);
                }

                activity.rescanProjects();
                break;
        }
    }
}

/*
 * Handles taps on list rows for three screens chosen by kind: 0 is the cloud folder browser, 1 the
 * main project list, and any other value the positions list. Each branch casts target to its
 * activity and resolves the tapped position against the list that the activity shows. It then
 * navigates into a folder, opens a file, starts a search over all projects, or toggles an expanded
 * project or group and stores the new set.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.webdav.DavEntry;

import com.lvcompass.R;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;

import tender.ArchiveItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final ThemedActivity target;

    public ItemClickListener(ThemedActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                CloudFolderBrowserActivity cloudFolderBrowserActivity = (CloudFolderBrowserActivity) target;
                // Away from the root, row 0 is a parent row, so entries shift by one: position 3
                // reads items index 2, while at the root position 3 reads index 3.
                boolean atRoot = cloudFolderBrowserActivity.selectedPath.equals(cloudFolderBrowserActivity.rootPath);
                if (!atRoot && position == 0) {
                    // Erster Eintrag unterhalb des Wurzelordners fuehrt eine Ebene nach oben.
                    cloudFolderBrowserActivity.loadFolder(CloudFolderBrowserActivity.parentPath(cloudFolderBrowserActivity.selectedPath));
                    return;
                }
                cloudFolderBrowserActivity.loadFolder(((DavEntry) cloudFolderBrowserActivity.items.get(!atRoot ? position - 1 : position)).href);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                HashSet expanded = mainActivity.expandedProjects;
                // The position counts rows of the adapter's filtered list, not of projectList.
                FileSlot fileSlot = (FileSlot) mainActivity.listAdapter.filtered.get(position);
                // The header is found by identity with the shared HEADER_ITEM. Tapping it searches
                // the visible projects for the trimmed search box text, and it does nothing when
                // that text is empty or the box is missing.
                if (fileSlot == MainActivity.HEADER_ITEM) {
                    EditText editText = mainActivity.findViewById(R.id.search_box);
                    String query;
                    if (editText == null) {
                        query = "";
                    } else {
                        query = editText.getText().toString().trim();
                    }
                    if (!query.isEmpty()) {
                        List visibleProjects = mainActivity.filterHiddenProjects(mainActivity.projectList);
                        // The same AtomicBoolean goes to the busy dialog's FlagSetter and to
                        // SearchTask, linking the dialog to the running search; ResultCallback
                        // kinds 3 and 4 share the dialog.
                        AtomicBoolean cancelled = new AtomicBoolean(false);
                        androidx.appcompat.app.AlertDialog busyDialog = CloudCache.showBusyDialog(mainActivity, R.string.busy_search_all, new FlagSetter(cancelled, 0));
                        AsyncUtils.postTask(new SearchTask(mainActivity, visibleProjects, query, cancelled), new ResultCallback(mainActivity, busyDialog, 3), new ResultCallback(mainActivity, busyDialog, 4));
                        return;
                    }
                    return;
                }
                ProjectEntry projectEntry = fileSlot.left;
                // A row without a project entry stands for a single file and opens it directly.
                if (projectEntry == null) {
                    mainActivity.openProjectOrAskDownload(fileSlot.file);
                    return;
                } else {
                    String projectName = projectEntry.name;
                    ArrayList files = projectEntry.files;
                    // A project with exactly one file opens that file instead of expanding.
                    if (files.size() == 1) {
                        mainActivity.openProjectOrAskDownload((FileRecord) files.get(0));
                        return;
                    } else if (!mainActivity.listAdapter.filterText.isEmpty()) {
                        return;
                    } else {
                        // remove returns false when the name was absent, so this pair toggles: an
                        // expanded project collapses and a collapsed one is added.
                        if (!expanded.remove(projectName)) {
                            expanded.add(projectName);
                        }
                        // A copy of the set is stored, then the filter is reapplied with its
                        // current text so the rows are rebuilt with the new expansion state.
                        mainActivity.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE).edit().putStringSet("expanded_projects", new HashSet<>(expanded)).apply();
                        mainActivity.listAdapter.applyFilter(mainActivity.listAdapter.filterText);
                        return;
                    }
                }
            default:
                PositionsActivity positionsActivity = (PositionsActivity) target;
                HashSet expandedGroups = positionsActivity.expandedGroups;
                // The row is read from the adapter's filtered list so that it matches the tapped
                // position.
                ArchiveItem archiveItem = (ArchiveItem) positionsActivity.positionAdapter.filtered.get(position);
                // Non-price items, and every item while filtering, open the detail. Price items
                // otherwise toggle their group, saved per project title.
                if (!PositionsActivity.isPriceItem(archiveItem) || !positionsActivity.positionAdapter.filterText.isEmpty()) {
                    positionsActivity.openPositionDetail(archiveItem);
                    return;
                }
                // Same toggle as for projects, keyed by the item number.
                if (!expandedGroups.remove(archiveItem.number)) {
                    expandedGroups.add(archiveItem.number);
                }
                ImportHelper.saveExpandedGroups(positionsActivity, positionsActivity.project.title, expandedGroups);
                positionsActivity.positionAdapter.applyFilter(positionsActivity.positionAdapter.filterText);
                // The expand-all item is refreshed after the group set has changed.
                positionsActivity.updateExpandAllItem();
                return;
        }
    }
}

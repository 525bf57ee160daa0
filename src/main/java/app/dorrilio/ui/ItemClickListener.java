package app.dorrilio.ui;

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

/**
 * kind 0 expects a CloudFolderBrowserActivity, 1 a MainActivity, any other a PositionsActivity. A
 * different target fails the cast.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final ThemedActivity target;

    public ItemClickListener(ThemedActivity themedActivity, int i) {
        this.kind = i;
        this.target = themedActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        int kind = this.kind;
        ThemedActivity themedActivity = this.target;
        switch (kind) {
            case 0:
                CloudFolderBrowserActivity cloudFolderBrowserActivity = (CloudFolderBrowserActivity) themedActivity;
                // Below the root, list position 0 is the up entry, so positions are shifted by
                // one. Position 3 opens items.get(2).
                boolean equals = cloudFolderBrowserActivity.selectedPath.equals(cloudFolderBrowserActivity.rootPath);
                if (!equals && i == 0) {
                    // Erster Eintrag unterhalb des Wurzelordners fuehrt eine Ebene nach oben.
                    cloudFolderBrowserActivity.loadFolder(CloudFolderBrowserActivity.parentPath(cloudFolderBrowserActivity.selectedPath));
                    return;
                }
                cloudFolderBrowserActivity.loadFolder(((DavEntry) cloudFolderBrowserActivity.items.get(!equals ? i - 1 : i)).href);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) themedActivity;
                HashSet hashSet = mainActivity.expandedProjects;
                FileSlot fileSlot = (FileSlot) mainActivity.listAdapter.filtered.get(i);
                // The header row searches all non-hidden projects with the trimmed query; an empty
                // query does nothing. The same flag goes to the busy dialog listener and the
                // search task.
                if (fileSlot == MainActivity.HEADER_ITEM) {
                    EditText editText = (EditText) mainActivity.findViewById(R.id.search_box);
                    String query;
                    if (editText == null) {
                        query = "";
                    } else {
                        query = editText.getText().toString().trim();
                    }
                    if (!query.isEmpty()) {
                        List filterHiddenProjects = mainActivity.filterHiddenProjects(mainActivity.projectList);
                        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                        androidx.appcompat.app.AlertDialog busyDialog = CloudCache.showBusyDialog(mainActivity, R.string.busy_search_all, new FlagSetter(atomicBoolean, 0));
                        AsyncUtils.postTask(new SearchTask(mainActivity, filterHiddenProjects, query, atomicBoolean), new ResultCallback(mainActivity, busyDialog, 3), new ResultCallback(mainActivity, busyDialog, 4));
                        return;
                    }
                    return;
                }
                ProjectEntry projectEntry = fileSlot.left;
                // A slot without a project group stands for a single file.
                if (projectEntry == null) {
                    mainActivity.openProjectOrAskDownload(fileSlot.file);
                    return;
                } else {
                    String projectName = projectEntry.name;
                    ArrayList arrayList = projectEntry.files;
                    // A project with one file opens it instead of expanding.
                    if (arrayList.size() == 1) {
                        mainActivity.openProjectOrAskDownload((FileRecord) arrayList.get(0));
                        return;
                    } else if (!mainActivity.listAdapter.filterText.isEmpty()) {
                        return;
                    } else {
                        // remove returns false when the name is absent, so this toggles the
                        // expansion.
                        if (!hashSet.remove(projectName)) {
                            hashSet.add(projectName);
                        }
                        // A copy is stored, so later toggles do not change the set handed to the
                        // preferences.
                        mainActivity.getSharedPreferences("dorrilio_state", 0).edit().putStringSet("expanded_projects", new HashSet<>(hashSet)).apply();
                        FilterableAdapter filterableAdapter = mainActivity.listAdapter;
                        // Applying the current filter again rebuilds the visible rows with the new
                        // expansion state.
                        filterableAdapter.applyFilter(filterableAdapter.filterText);
                        return;
                    }
                }
            default:
                PositionsActivity positionsActivity = (PositionsActivity) themedActivity;
                HashSet hashSet2 = positionsActivity.expandedGroups;
                ArchiveItem archiveItem = (ArchiveItem) positionsActivity.positionAdapter.filtered.get(i);
                // Non-price items, and every item while filtering, open the detail. Price items
                // otherwise toggle their group, saved per project title.
                if (!PositionsActivity.isPriceItem(archiveItem) || !positionsActivity.positionAdapter.filterText.isEmpty()) {
                    positionsActivity.openPositionDetail(archiveItem);
                    return;
                }
                if (!hashSet2.remove(archiveItem.number)) {
                    hashSet2.add(archiveItem.number);
                }
                ImportHelper.saveExpandedGroups(positionsActivity, positionsActivity.project.title, hashSet2);
                FilterableAdapter filterableAdapter2 = positionsActivity.positionAdapter;
                filterableAdapter2.applyFilter(filterableAdapter2.filterText);
                positionsActivity.updateExpandAllItem();
                return;
        }
    }
}

/*
 * Builds context menus for long presses on the main project list (kind 0), and on the positions
 * list (any other kind) opens the position detail. For a project row it fills labels and actions
 * in step, so each label's index matches its action, and passes the actions to a kind 1
 * ClickHandler as the dialog's item listener. A single-file row gets a fixed label array and a
 * dialog listener that also holds the file record. Returning true consumes the press. False is
 * returned for the header, for local files whose title lacks a leading slash, and for positions
 * that are not price items with long text.
 */
package app.dorrilio.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.lvcompass.R;

import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;

import tender.ArchiveItem;

import java.util.ArrayList;

/** Langdruck auf ein Listenelement oeffnet das passende Kontextmenue. */
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * 0 selects the main list; every other value treats target as the positions activity.
     */
    public final int kind;
    public final ThemedActivity target;

    public ItemLongClickListener(ThemedActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                // The position counts rows of the filtered list; the header row gets no menu.
                FileSlot fileSlot = (FileSlot) mainActivity.listAdapter.filtered.get(position);
                if (fileSlot == MainActivity.HEADER_ITEM) {
                    return false;
                }
                if (fileSlot.left != null) {
                    final ProjectEntry projectEntry = fileSlot.left;
                    // Each label is added together with its action, so index i of the dialog maps
                    // to action i.
                    ArrayList labels = new ArrayList();
                    final ArrayList actions = new ArrayList();
                    // Cloud files are split by storedOffline. Files not stored get store offline,
                    // stored ones get update and remove, and a mixed project gets all three.
                    if (projectEntry.cloud) {
                        ArrayList notStored = new ArrayList();
                        ArrayList stored = new ArrayList();
                        ArrayList files = projectEntry.files;
                        int size = files.size();
                        int index = 0;
                        while (index < size) {
                            Object element = files.get(index);
                            index++;
                            FileRecord fileRecord = (FileRecord) element;
                            (fileRecord.storedOffline ? stored : notStored).add(fileRecord);
                        }
                        if (!notStored.isEmpty()) {
                            labels.add(mainActivity.getString(R.string.menu_store_offline));
                            // Each ApplyTask gets only the files it acts on: with files a stored
                            // and b not, kind 0 gets [b] and kinds 1 and 2 get [a].
                            actions.add(new ApplyTask(mainActivity, notStored, 0));
                        }
                        if (!stored.isEmpty()) {
                            labels.add(mainActivity.getString(R.string.menu_update_offline));
                            actions.add(new ApplyTask(mainActivity, stored, 1));
                            labels.add(mainActivity.getString(R.string.menu_remove_offline));
                            actions.add(new ApplyTask(mainActivity, stored, 2));
                        }
                    } else {
                        ArrayList files = projectEntry.files;
                        int size = files.size();
                        int index = 0;
                        // Umbenennen/Entfernen nur, wenn alle Dateien lokale Importe sind.
                        boolean onlyImports = false;
                        // onlyImports becomes true only when the loop runs to the end without a
                        // break.
                        while (true) {
                            if (index >= size) {
                                onlyImports = true;
                                break;
                            }
                            Object element = files.get(index);
                            index++;
                            FileRecord fileRecord = (FileRecord) element;
                            // Any cloud file or title without a leading "/" disqualifies the
                            // project. An empty file list keeps onlyImports true.
                            if (fileRecord.cloud || !fileRecord.title.startsWith("/")) {
                                break;
                            }
                        }
                        if (onlyImports) {
                            labels.add(mainActivity.getString(R.string.menu_rename_import));
                            actions.add(new ProjectActionRunnable(mainActivity, projectEntry, 1));
                            // Removal is labelled as removing the import for one file and the
                            // whole project otherwise; both use ProjectActionRunnable kind 2.
                            labels.add(mainActivity.getString(files.size() == 1 ? R.string.menu_remove_import : R.string.menu_remove_project));
                            actions.add(new ProjectActionRunnable(mainActivity, projectEntry, 2));
                        }
                    }
                    // Copy to cloud is offered only for a cloud project with exactly one file.
                    if (projectEntry.cloud && projectEntry.files.size() == 1) {
                        labels.add(mainActivity.getString(R.string.menu_copy_to_cloud));
                        actions.add(new ProjectActionRunnable(mainActivity, projectEntry, 0));
                    }
                    // Hide is added last for every project, so each project menu has at least one
                    // entry.
                    labels.add(mainActivity.getString(R.string.menu_hide_project));
                    actions.add(new ProjectActionRunnable(mainActivity, projectEntry, 3));
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(projectEntry.getDisplayName());
                    CharSequence[] labelArray = (CharSequence[]) labels.toArray(new CharSequence[0]);
                    ClickHandler clickHandler = new ClickHandler(1, actions);
                    builder.setItems(labelArray, clickHandler);
                    builder.show();
                    return true;
                }
                FileRecord fileRecord = fileSlot.file;
                // The menu for a cloud file depends on storedOffline. The listener also gets the
                // labels array.
                if (fileRecord.cloud) {
                    CharSequence[] labels;
                    if (fileRecord.storedOffline) {
                        // Copy to cloud is always the last label, at index 2 for stored files and
                        // index 1 otherwise.
                        labels = new CharSequence[]{mainActivity.getString(R.string.menu_update_offline), mainActivity.getString(R.string.menu_remove_offline), mainActivity.getString(R.string.menu_copy_to_cloud)};
                    } else {
                        labels = new CharSequence[]{mainActivity.getString(R.string.menu_store_offline), mainActivity.getString(R.string.menu_copy_to_cloud)};
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(fileRecord.folderName());
                    FileDialogListener fileDialogListener = new FileDialogListener(mainActivity, labels, fileRecord, 2);
                    builder.setItems(labels, fileDialogListener);
                    builder.show();
                    return true;
                } else if (!fileRecord.title.startsWith("/")) {
                    return false;
                } else {
                    // ProjectDialogListener kind 1 receives the file both on its own and wrapped
                    // in a one-item list.
                    ArrayList single = new ArrayList();
                    single.add(fileRecord);
                    CharSequence[] labels = {mainActivity.getString(R.string.menu_rename_import), mainActivity.getString(R.string.menu_remove_import)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(fileRecord.fileName);
                    ProjectDialogListener projectDialogListener = new ProjectDialogListener(mainActivity, single, fileRecord, 1);
                    builder.setItems(labels, projectDialogListener);
                    builder.show();
                    return true;
                }
            default:
                PositionsActivity positionsActivity = (PositionsActivity) target;
                ArchiveItem archiveItem = (ArchiveItem) positionsActivity.positionAdapter.filtered.get(position);
                // On the positions list only price items with non-empty long text open the detail
                // on long press; every other item returns false.
                if (PositionsActivity.isPriceItem(archiveItem) && !archiveItem.longText.isEmpty()) {
                    positionsActivity.openPositionDetail(archiveItem);
                    return true;
                }
                return false;
        }
    }
}

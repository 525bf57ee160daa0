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
    public final int kind;
    public final ThemedActivity target;

    public ItemLongClickListener(ThemedActivity themedActivity, int i) {
        this.kind = i;
        this.target = themedActivity;
    }

    /**
     * Returning true consumes the long press; false leaves it unconsumed.
     */
    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
        int kind = this.kind;
        ThemedActivity themedActivity = this.target;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) themedActivity;
                FileSlot fileSlot = (FileSlot) mainActivity.listAdapter.filtered.get(i);
                // The header row has no menu.
                if (fileSlot == MainActivity.HEADER_ITEM) {
                    return false;
                }
                // Labels and actions are added in lockstep, so label index i belongs to action i.
                if (fileSlot.left != null) {
                    final ProjectEntry projectEntry = fileSlot.left;
                    ArrayList arrayList = new ArrayList();
                    final ArrayList arrayList2 = new ArrayList();
                    // Cloud files are split by ready. Not-ready files get store offline, ready
                    // ones get update and remove, and a mixed project gets all three.
                    if (projectEntry.cloud) {
                        ArrayList arrayList3 = new ArrayList();
                        ArrayList arrayList4 = new ArrayList();
                        ArrayList arrayList5 = projectEntry.files;
                        int size = arrayList5.size();
                        int index = 0;
                        while (index < size) {
                            Object obj = arrayList5.get(index);
                            index++;
                            FileRecord fileRecord = (FileRecord) obj;
                            (fileRecord.ready ? arrayList4 : arrayList3).add(fileRecord);
                        }
                        if (!arrayList3.isEmpty()) {
                            arrayList.add(mainActivity.getString(R.string.menu_store_offline));
                            arrayList2.add(new ApplyTask(mainActivity, arrayList3, 0));
                        }
                        if (!arrayList4.isEmpty()) {
                            arrayList.add(mainActivity.getString(R.string.menu_update_offline));
                            arrayList2.add(new ApplyTask(mainActivity, arrayList4, 1));
                            arrayList.add(mainActivity.getString(R.string.menu_remove_offline));
                            arrayList2.add(new ApplyTask(mainActivity, arrayList4, 2));
                        }
                    } else {
                        ArrayList arrayList6 = projectEntry.files;
                        int size2 = arrayList6.size();
                        int index2 = 0;
                        // Umbenennen/Entfernen nur, wenn alle Dateien lokale Importe sind.
                        boolean onlyImports = false;
                        while (true) {
                            if (index2 >= size2) {
                                onlyImports = true;
                                break;
                            }
                            Object obj2 = arrayList6.get(index2);
                            index2++;
                            FileRecord fileRecord2 = (FileRecord) obj2;
                            // Any encrypted file or title without a leading "/" disqualifies the
                            // project. An empty file list keeps onlyImports true.
                            if (fileRecord2.encrypted || !fileRecord2.title.startsWith("/")) {
                                break;
                            }
                        }
                        if (onlyImports) {
                            arrayList.add(mainActivity.getString(R.string.menu_rename_import));
                            arrayList2.add(new ProjectActionRunnable(mainActivity, projectEntry, 1));
                            // The label reads remove import for a single file, otherwise remove
                            // project.
                            arrayList.add(mainActivity.getString(arrayList6.size() == 1 ? R.string.menu_remove_import : R.string.menu_remove_project));
                            arrayList2.add(new ProjectActionRunnable(mainActivity, projectEntry, 2));
                        }
                    }
                    // Copy to cloud is offered only for a cloud project with exactly one file.
                    // Hide is always the last entry.
                    if (projectEntry.cloud && projectEntry.files.size() == 1) {
                        arrayList.add(mainActivity.getString(R.string.menu_copy_to_cloud));
                        arrayList2.add(new ProjectActionRunnable(mainActivity, projectEntry, 0));
                    }
                    arrayList.add(mainActivity.getString(R.string.menu_hide_project));
                    arrayList2.add(new ProjectActionRunnable(mainActivity, projectEntry, 3));
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
                    alertBuilder.setTitle(projectEntry.getDisplayName());
                    CharSequence[] charSequenceArr = (CharSequence[]) arrayList.toArray(new CharSequence[0]);
                    ClickHandler clickHandler = new ClickHandler(1, arrayList2);
                    alertBuilder.setItems(charSequenceArr, clickHandler);
                    alertBuilder.show();
                    return true;
                }
                FileRecord fileRecord = fileSlot.file;
                // The menu for an encrypted file depends on ready. The listener also gets the
                // labels array.
                if (fileRecord.encrypted) {
                    CharSequence[] charSequenceArr;
                    if (fileRecord.ready) {
                        charSequenceArr = new CharSequence[]{mainActivity.getString(R.string.menu_update_offline), mainActivity.getString(R.string.menu_remove_offline), mainActivity.getString(R.string.menu_copy_to_cloud)};
                    } else {
                        charSequenceArr = new CharSequence[]{mainActivity.getString(R.string.menu_store_offline), mainActivity.getString(R.string.menu_copy_to_cloud)};
                    }
                    AlertDialog.Builder alertBuilder2 = new AlertDialog.Builder(mainActivity);
                    alertBuilder2.setTitle(fileRecord.folderName());
                    FileDialogListener fileDialogListener = new FileDialogListener(mainActivity, charSequenceArr, fileRecord, 2);
                    alertBuilder2.setItems(charSequenceArr, fileDialogListener);
                    alertBuilder2.show();
                    return true;
                } else if (!fileRecord.title.startsWith("/")) {
                    return false;
                } else {
                    // A one-element list lets the listener treat the single file like a project's
                    // file list.
                    ArrayList arrayList7 = new ArrayList();
                    arrayList7.add(fileRecord);
                    CharSequence[] charSequenceArr2 = {mainActivity.getString(R.string.menu_rename_import), mainActivity.getString(R.string.menu_remove_import)};
                    AlertDialog.Builder alertBuilder3 = new AlertDialog.Builder(mainActivity);
                    alertBuilder3.setTitle(fileRecord.fileName);
                    ProjectDialogListener projectDialogListener = new ProjectDialogListener(mainActivity, arrayList7, fileRecord, 1);
                    alertBuilder3.setItems(charSequenceArr2, projectDialogListener);
                    alertBuilder3.show();
                    return true;
                }
            default:
                PositionsActivity positionsActivity = (PositionsActivity) themedActivity;
                ArchiveItem archiveItem = (ArchiveItem) positionsActivity.positionAdapter.filtered.get(i);
                // Only price items with children are consumed here, by opening the detail; a short
                // tap toggles them instead.
                if (PositionsActivity.isPriceItem(archiveItem) && !archiveItem.longText.isEmpty()) {
                    positionsActivity.openPositionDetail(archiveItem);
                    return true;
                }
                return false;
        }
    }
}

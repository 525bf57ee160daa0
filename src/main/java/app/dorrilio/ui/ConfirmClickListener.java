package app.dorrilio.ui;

import android.content.DialogInterface;

import de.braridex.dorrilio.MainActivity;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * kind 0 updates the hidden projects, and kind 1 downloads the offered files. checked runs
 * parallel to items for kind 0 and to selected for kind 1.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final boolean[] checked;
    public final AbstractCollection selected;
    public final ArrayList items;

    public ConfirmClickListener(MainActivity mainActivity, HashSet hashSet, ArrayList arrayList, boolean[] checked) {
        this.kind = 0;
        this.activity = mainActivity;
        this.selected = hashSet;
        this.items = arrayList;
        this.checked = checked;
    }

    public ConfirmClickListener(MainActivity mainActivity, ArrayList arrayList, ArrayList arrayList2, boolean[] checked) {
        this.kind = 1;
        this.activity = mainActivity;
        this.items = arrayList;
        this.selected = arrayList2;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                HashSet hashSet = (HashSet) this.selected;
                ArrayList arrayList = this.items;
                boolean[] checked = this.checked;
                MainActivity mainActivity = this.activity;
                FileSlot headerItem = MainActivity.HEADER_ITEM;
                // A checked entry is visible, so it leaves the hidden set. Names outside the list
                // keep their state: hidden {A,C}, list [A,B] and checked [true,false] give {B,C}.
                HashSet hashSet2 = new HashSet(hashSet);
                for (int index = 0; index < arrayList.size(); index++) {
                    if (checked[index]) {
                        hashSet2.remove(arrayList.get(index));
                    } else {
                        hashSet2.add((String) arrayList.get(index));
                    }
                }
                // A new set is stored rather than the one passed in.
                mainActivity.getSharedPreferences("dorrilio_state", 0).edit().putStringSet("hidden", hashSet2).apply();
                mainActivity.showProjects(mainActivity.projectList);
                return;
            default:
                ArrayList arrayList2 = (ArrayList) this.selected;
                ArrayList arrayList3 = this.items;
                boolean[] checked2 = this.checked;
                MainActivity mainActivity2 = this.activity;
                FileSlot headerItem2 = MainActivity.HEADER_ITEM;
                // Every item in items is marked, including unchecked ones.
                ImportHelper.markOffered(mainActivity2, arrayList3);
                ArrayList arrayList4 = new ArrayList();
                // The checked indices refer to selected, not to items.
                for (int index2 = 0; index2 < arrayList2.size(); index2++) {
                    if (checked2[index2]) {
                        arrayList4.add((FileRecord) arrayList2.get(index2));
                    }
                }
                // downloadFiles is called even when nothing is checked.
                mainActivity2.downloadFiles(arrayList4, null);
                return;
        }
    }
}

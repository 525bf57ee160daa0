package app.dorrilio.ui;

import android.content.DialogInterface;

import de.braridex.dorrilio.MainActivity;

/** Merkt sich die Auswahl eines Mehrfachauswahl-Dialogs. */
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked, int i) {
        this.kind = i;
        this.checked = checked;
    }

    /**
     * i is the item index and must lie inside checked. Both kinds only record the new state in the
     * shared array.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        switch (this.kind) {
            case 0:
                FileSlot headerItem = MainActivity.HEADER_ITEM;
                this.checked[i] = z;
                return;
            default:
                FileSlot headerItem2 = MainActivity.HEADER_ITEM;
                this.checked[i] = z;
                return;
        }
    }
}

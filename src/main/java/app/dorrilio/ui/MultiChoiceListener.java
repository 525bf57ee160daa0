package app.dorrilio.ui;

import android.content.DialogInterface;

/** Merkt sich die Auswahl eines Mehrfachauswahl-Dialogs. */
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked, int kind) {
        this.kind = kind;
        this.checked = checked;
    }

    /**
     * which is the item index and must lie inside checked. Both kinds only record the new state in the
     * shared array.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (this.kind) {
            case 0:
                this.checked[which] = isChecked;
                return;
            default:
                this.checked[which] = isChecked;
                return;
        }
    }
}

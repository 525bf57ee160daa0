/*
 * Confirms two multi-choice dialogs shown by the main activity, reading the checked array that the
 * dialog's choice listener fills while it is open. Kind 0 turns the checked project names into the
 * saved set of hidden projects and redraws the project list. Kind 1 records the offered titles and
 * downloads the candidate files whose boxes are checked.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.DialogInterface;

import de.braridex.dorrilio.MainActivity;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final boolean[] checked;
    /**
     * Holds the hidden-name set for kind 0 or the candidate FileRecord list for kind 1, and
     * onClick casts it back by kind.
     */
    public final AbstractCollection selected;
    public final ArrayList items;

    /**
     * Overload resolution picks this constructor when the second argument is a HashSet; checked
     * needs at least as many entries as names.
     */
    public ConfirmClickListener(MainActivity activity, HashSet hidden, ArrayList names, boolean[] checked) {
        this.kind = 0;
        this.activity = activity;
        this.selected = hidden;
        this.items = names;
        this.checked = checked;
    }

    public ConfirmClickListener(MainActivity activity, ArrayList titles, ArrayList candidates, boolean[] checked) {
        this.kind = 1;
        this.activity = activity;
        this.items = titles;
        this.selected = candidates;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                HashSet hidden = (HashSet) this.selected;
                // A checked box means visible, so checked names leave the hidden set and unchecked
                // ones join it: names [A, B], checked [true, false] and hidden {A} give {B}. Names
                // outside the dialog keep their state.
                HashSet newHidden = new HashSet(hidden);
                for (int index = 0; index < items.size(); index++) {
                    if (checked[index]) {
                        newHidden.remove(items.get(index));
                    } else {
                        newHidden.add((String) items.get(index));
                    }
                }
                activity.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE).edit().putStringSet("hidden", newHidden).apply();
                activity.showProjects(activity.projectList);
                return;
            default:
                ArrayList candidates = (ArrayList) this.selected;
                // Titles are marked as offered even when nothing is checked, in which case
                // downloadFiles gets an empty list.
                ImportHelper.markOffered(activity, items);
                ArrayList chosen = new ArrayList();
                for (int index = 0; index < candidates.size(); index++) {
                    if (checked[index]) {
                        chosen.add((FileRecord) candidates.get(index));
                    }
                }
                activity.downloadFiles(chosen, null);
                return;
        }
    }
}

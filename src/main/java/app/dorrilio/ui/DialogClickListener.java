/*
 * Runs one of two dialog-button actions over the item list given at construction: action 0 passes
 * the items to ImportHelper.markOffered, and any other action asks the MainActivity to download
 * them.
 */
package app.dorrilio.ui;

import android.content.DialogInterface;

import de.braridex.dorrilio.MainActivity;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final ArrayList items;

    public DialogClickListener(final MainActivity activity, final ArrayList items, final int action) {
        this.action = action;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {

        // The button id is not read, so the same action runs whichever button this listener is
        // attached to.
        switch (action) {
            case 0:
                ImportHelper.markOffered(activity, items);
                break;

            default:
                activity.downloadFiles(items, null);
                break;
        }
    }
}

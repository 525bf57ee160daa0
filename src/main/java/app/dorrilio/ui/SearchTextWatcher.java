/*
 * Refilters the file list (kind 0) or the position list (any other kind) on every edit, passing
 * the whole current text to the adapter; the before and after callbacks do nothing.
 */
package app.dorrilio.ui;

import android.text.Editable;
import android.text.TextWatcher;

import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final int kind;
    public final ThemedActivity owner;

    public SearchTextWatcher(ThemedActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
        // The owner must be a MainActivity for kind 0 and a PositionsActivity for any other kind,
        // or the cast throws.
        if (kind == 0) ((MainActivity) owner).listAdapter.applyFilter(s);
        else ((PositionsActivity) owner).positionAdapter.applyFilter(s);
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}

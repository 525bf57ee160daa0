/*
 * Opens a dialog with a four-column color grid for the int preference named by key. ColorAdapter
 * receives the stored color so the grid can show it, and ColorPickListener receives this object
 * and the dialog to act on a choice.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import widget.ColorAdapter;

/** Shows a grid of colors for the preference stored under key. */
public final class ColorPickerClick implements Preference.OnPreferenceClickListener {

    public final SettingsFragment host;
    public final String key;

    public ColorPickerClick(SettingsFragment host, String key) {
        this.host = host;
        this.key = key;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        Context ctx = host.requireContext();
        // Reads the default preferences file; an unset key yields 0.
        int current = ctx
                .getSharedPreferences(ctx.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE)
                .getInt(key, 0);
        GridView grid = new GridView(ctx);
        grid.setNumColumns(4);
        // Converts 12 dp to pixels and truncates: density 2.0 gives 24 px, and density 1.5 gives
        // 18 px.
        int pad = (int) (ctx.getResources().getDisplayMetrics().density * 12);
        grid.setPadding(pad, pad, pad, pad);
        grid.setVerticalSpacing(pad);
        grid.setHorizontalSpacing(pad);
        grid.setAdapter(new ColorAdapter(ctx, current));
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(grid);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // The item listener is attached after create() because it needs the dialog instance.
        grid.setOnItemClickListener(new ColorPickListener(this, dialog));
        dialog.show();
        // Returning true marks the click as handled.
        return true;
    }
}

package app.dorrilio.ui;

import android.content.Context;
import android.widget.GridView;

import androidx.preference.Preference;

import widget.ColorAdapter;

/** Shows a grid of colors for the preference stored under key. */
public final class ColorPickerClick implements r0.m_2 {

    public final SettingsFragment host;
    public final String key;

    public ColorPickerClick(SettingsFragment host, String key) {
        this.host = host;
        this.key = key;
    }

    @Override
    public void d(Preference pref) {
        Context ctx = host.J();
        Context prefsCtx = host.J();
        // The stored color, or 0 if never chosen, is handed to the adapter.
        int current = prefsCtx
                .getSharedPreferences(r0.w_2.a(prefsCtx),
                        Context.MODE_PRIVATE)
                .getInt(key, 0);
        ColorPickerClick self = new ColorPickerClick(host, key);
        GridView grid = new GridView(ctx);
        grid.setNumColumns(4);
        // 12dp converted to pixels: at density 2.0 this gives 24 px of padding and spacing.
        int pad = (int) (ctx.getResources().getDisplayMetrics().density * 12);
        grid.setPadding(pad, pad, pad, pad);
        grid.setVerticalSpacing(pad);
        grid.setHorizontalSpacing(pad);
        grid.setAdapter(new ColorAdapter(ctx, current));
        b0.b_2 builder = new b0.b_2(ctx);
        ((f.e_2) builder.b).r = grid;
        builder.e(android.R.string.cancel, null);
        // The dialog is built before the click listener is set because the listener is given the
        // dialog.
        f.i_2 dialog = builder.b();
        grid.setOnItemClickListener(new ColorPickListener(self, dialog));
        dialog.show();
    }
}

/*
 * Feeds a grid of colour swatches: getItem maps a cell position to a colour int, and getView
 * paints that colour as a filled rectangle with a grey outline. Cell 0 carries a text label
 * instead of a palette colour.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.dorrilio.ui.CloudCache;

import com.lvcompass.R;

/**
 * Cells of the colour picker: cell 0 is "no colour" (stores 0), cell p shows palette[p - 1].
 * The current colour has a thicker outline and a check mark.
 */
public final class ColorAdapter extends BaseAdapter {

    public final Context context;
    public final int current;

    public ColorAdapter(Context context, int current) {
        this.context = context;
        this.current = current;
    }

    @Override
    public int getCount() {
        // One extra cell for "no colour" in front of the palette.
        return CloudCache.palette.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Shifting by one puts palette index 0 at cell 1, while cell 0 yields 0.
        return position == 0 ? 0 : CloudCache.palette[position - 1];
    }

    @Override
    public long getItemId(int position) {
        // Positions never move, so they double as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int color = (Integer) getItem(position);
        float density = context.getResources().getDisplayMetrics().density;
        TextView cell = new TextView(context);
        // 48dp high; the grid gives each of its columns about the same width.
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 48)));
        cell.setGravity(Gravity.CENTER);
        GradientDrawable swatch = new GradientDrawable();
        // Colour 0 is transparent, so cell 0 shows only its outline and text.
        swatch.setColor(color);
        // The outline is 3dp on the current colour and 1dp elsewhere, e.g. 9px against 3px at
        // density 3.
        swatch.setStroke((int) (density * (color == current ? 3 : 1)), 0xFF9E9E9E);
        cell.setBackground(swatch);
        if (position == 0) {
            cell.setText(R.string.color_default);
        } else if (color == current) {
            cell.setText("\u2713");
            // The mark is black on light swatches and white on dark ones, so it stays readable.
            cell.setTextColor(CloudCache.isLightColor(color) ? 0xFF000000 : 0xFFFFFFFF);
        }
        return cell;
    }
}

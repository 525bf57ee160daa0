/*
 * Mutable holder for the views of one list row; every field stays null until a caller assigns it.
 */
package app.dorrilio.ui;

import android.view.View;
import android.widget.TextView;

public final class RowViews {
    public TextView nameView;
    public TextView sizeView;
    public TextView dateView;
    public View image;
    public View indicator;
    public View separator;
    public TextView pathView;
    public TextView countView;
    public View root;
}

/*
 * Applies system bar insets as padding. The top inset goes to the app bar when there is one,
 * otherwise to the root, and the left, right and bottom insets always go to the root. The insets
 * are returned as received, not consumed.
 */
package listeners;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge insets (kind 3): the status bar pads the top of the app bar, the navigation and
 * side bars pad the root view it is set on.
 */
public final class ViewListener implements OnApplyWindowInsetsListener {

    public final int kind;
    public final View appBar;

    public ViewListener(int kind, View appBar) {
        this.kind = kind;
        this.appBar = appBar;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View root, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Without an app bar the root takes the status bar inset as well.
        if (appBar != null) {
            // Only the top padding changes, so the app bar keeps its own side and bottom padding.
            appBar.setPadding(appBar.getPaddingLeft(), bars.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
        }
        root.setPadding(bars.left, appBar == null ? bars.top : 0, bars.right, bars.bottom);
        return insets;
    }
}

/*
 * Restores a widget's saved state from a parcel; only the super state is read back.
 */
package widget;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A widget's saved state that holds only the super state.
 */
public class WidgetState extends AbsSavedState {
    public WidgetState(Parcel src, ClassLoader loader) {
        super(src, loader);
    }
}

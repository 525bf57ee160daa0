/*
 * Restores a view's saved state from a parcel, reading only what AbsSavedState itself stores.
 */
package view;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A view's saved state that holds only the super state.
 */
public class ViewState extends AbsSavedState {
    public ViewState(Parcel src, ClassLoader loader) {
        super(src, loader);
    }
}

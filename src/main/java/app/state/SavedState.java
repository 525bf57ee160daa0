/*
 * Keeps one boolean on top of the parent's saved state: writeToParcel writes the parent's data and
 * then the flag as 1 or 0, and the Parcel constructor reads both back in that same order.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

/**
 * Saved state holding a checked flag.
 */
public final class SavedState extends AbsSavedState {
    public boolean checked;

    public SavedState(Parcel src, ClassLoader loader) {
        super(src, loader);
        checked = src.readInt() == 1;
    }

    public SavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(checked? 1: 0);
    }

    /**
     * Kind 0 makes the shared creator build this class.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new StateCreator(0);
}

/*
 * Acts as the Parcelable creator for several saved-state types and picks one by the kind fixed at
 * construction: 0 gives SavedState, 1 the base empty state, 2 WidgetState, and any other value
 * ViewState. Both createFromParcel overloads use the same switch and differ only in the class
 * loader they pass on. newArray returns an array of the matching type.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import app.dorrilio.ui.DefaultHandlers;

import androidx.customview.view.AbsSavedState;
import view.ViewState;
import widget.WidgetState;

/**
 * Creator shared by several parcelable states; {@link #kind} selects the
 * type that is created.
 */
public final class StateCreator implements Parcelable.ClassLoaderCreator {

	public final int kind;

	public StateCreator(int kind) {
		this.kind = kind;
	}

	@Override
	public Object createFromParcel(Parcel src) {
		switch (kind) {
			case 0:
				return new SavedState(src, null);
			case 1:
				Parcelable superState = src.readParcelable(null);
				// Kind 1 accepts only a null superclass state and returns the shared empty
				// instance for it. A non-null state goes to DefaultHandlers.throwIllegalState, and
				// null is returned if that call comes back.
				if (superState == null) {
					return AbsSavedState.EMPTY_STATE;
				}
				DefaultHandlers.throwIllegalState("superState must be null");
				return null;
			case 2:
				return new WidgetState(src, null);
			default:
				return new ViewState(src, null);
		}
	}

	@Override
	public Object createFromParcel(Parcel src, ClassLoader loader) {
		switch (kind) {
			case 0:
				return new SavedState(src, loader);
			case 1:
				Parcelable superState = src.readParcelable(loader);
				if (superState == null) {
					return AbsSavedState.EMPTY_STATE;
				}
				DefaultHandlers.throwIllegalState("superState must be null");
				return null;
			case 2:
				return new WidgetState(src, loader);
			default:
				return new ViewState(src, loader);
		}
	}

	@Override
	public Object[] newArray(int size) {
		switch (kind) {
			case 0:
				return new SavedState[size];
			case 1:
				return new AbsSavedState[size];
			case 2:
				return new WidgetState[size];
			default:
				return new ViewState[size];
		}
	}
}

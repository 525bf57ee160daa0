/*
 * Wraps a platform LocaleList so that two wrappers compare equal exactly when the wrapped lists
 * do.
 */
package app.compat;

import android.os.LocaleList;

/**
 * The platform list that LocaleListCompat wraps. Two impls are equal when their lists are.
 */
public final class LocaleListImpl {
    public final LocaleList list;

    public LocaleListImpl(LocaleList list) {
        this.list = list;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so null is never equal.
        return other instanceof LocaleListImpl && list.equals(((LocaleListImpl) other).list);
    }
}

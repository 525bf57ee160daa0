/*
 * Wraps a platform LocaleList in a LocaleListImpl holder, builds instances from comma-separated
 * language tags, and bases equality, hashing and text on that wrapped list.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    public static final LocaleListCompat EMPTY = new LocaleListCompat(new LocaleListImpl(PlatformLocales.forLocales()));
    public final LocaleListImpl impl;

    public LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLanguageTags(String tags) {
        // A null or empty string returns the shared EMPTY instance instead of building a new list.
        if (tags == null || tags.isEmpty()) {
            return EMPTY;
        }
        // Limit -1 keeps empty parts, so "en,,fr" yields three tags with an empty middle one, and
        // each is passed to LocaleUtils.forLanguageTag as it stands.
        String[] parts = tags.split(",", -1);
        int length = parts.length;
        Locale[] locales = new Locale[length];
        for (int i = 0; i < length; i++) {
            locales[i] = LocaleUtils.forLanguageTag(parts[i]);
        }
        LocaleList list = PlatformLocales.forLocales(locales);
        return new LocaleListCompat(new LocaleListImpl(list));
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof LocaleListCompat) {
            return this.impl.equals(((LocaleListCompat) other).impl);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.impl.list.hashCode();
    }

    @Override
    public final String toString() {
        return this.impl.list.toString();
    }
}

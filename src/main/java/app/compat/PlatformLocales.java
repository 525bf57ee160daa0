/*
 * A static factory that passes the given locales straight to the LocaleList constructor.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Builds platform locale lists; no locales give the empty list.
 */
public abstract class PlatformLocales {
    public static LocaleList forLocales(Locale... locales) {
        return new LocaleList(locales);
    }
}

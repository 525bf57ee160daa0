/*
 * Builds locales from language tags and decides whether two locales count as the same, comparing
 * language first and then ICU-maximized script or country.
 */
package app.compat;

import androidx.core.text.ICUCompat;

import java.util.Locale;

public abstract class LocaleUtils {
    /**
     * A pseudo-locale matches only a locale exactly equal to it, never one that merely shares its
     * language.
     */
    public static final Locale[] PSEUDO_LOCALES = {new Locale("en", "XA"), new Locale("ar", "XB")};

    public static Locale forLanguageTag(String languageTag) {
        return Locale.forLanguageTag(languageTag);
    }

    public static boolean areSameLocale(Locale locale, Locale other) {
        if (locale.equals(other)) {
            return true;
        }
        if (!locale.getLanguage().equals(other.getLanguage())) {
            return false;
        }
        for (Locale pseudo : PSEUDO_LOCALES) {
            if (pseudo.equals(locale)) {
                return false;
            }
        }
        for (Locale pseudo : PSEUDO_LOCALES) {
            if (pseudo.equals(other)) {
                return false;
            }
        }
        String tag = ICUCompat.maximizeAndGetScript(locale);
        // When the first locale has no maximized script, a match needs its country to be empty or
        // equal to the other's; otherwise both maximized scripts must be equal.
        return tag.isEmpty() ? locale.getCountry().isEmpty() || locale.getCountry().equals(other.getCountry()) : tag.equals(ICUCompat.maximizeAndGetScript(other));
    }
}

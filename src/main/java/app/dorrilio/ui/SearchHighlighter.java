/*
 * Marks every case-insensitive match of a search term in a SpannableString with a yellow
 * background and black text. Both strings are lowercased with Locale.ROOT, so the result does not
 * depend on the device language.
 */
package app.dorrilio.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;
import java.util.regex.Pattern;

/** Suchergebnis-Text: findet alle Fundstellen und unterlegt sie. */
public abstract class SearchHighlighter {

    /** Alle HTML-Auszeichnungen. */
    public static final Pattern HTML_TAG_PATTERN =
            Pattern.compile("<[^>]*>");

    /** Markiert alle Fundstellen ohne Rücksicht auf Groß-/Kleinschreibung. */
    public static void highlight(SpannableString text, String term) {
        // Without this return, an empty term would match at index 0 and the loop would never
        // advance, since the step adds a length of 0.
        if (term == null || term.isEmpty()) return;
        String lowerText = text.toString().toLowerCase(Locale.ROOT), lowerTerm = term.toLowerCase(Locale.ROOT);
        // The search resumes after the end of each match, so matches never overlap. Text "aaaa"
        // with term "aa" is marked at 0 and 2 only.
        for (int i = lowerText.indexOf(lowerTerm); i >= 0; i = lowerText.indexOf(lowerTerm, i + lowerTerm.length())) {
            text.setSpan(new BackgroundColorSpan(0xFFFFFF00), i, i + lowerTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // auf Gelb immer schwarze Schrift
            text.setSpan(new ForegroundColorSpan(0xFF000000), i, i + lowerTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}

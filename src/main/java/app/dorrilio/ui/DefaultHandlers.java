/*
 * Holds no state, so one instance can serve any of its four roles at once. The static helpers give
 * callers a single call that raises the exception.
 */
package app.dorrilio.ui;

import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.io.IOException;

/**
 * Static helpers that always throw, and an instance that serves as a no-op success and error
 * callback, as the binder of the password field and as the listener that applies a new language.
 */
public final class DefaultHandlers implements LoadCallback, ErrorCallback, EditTextPreference.OnBindEditTextListener,
        Preference.OnPreferenceChangeListener {

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIo(String message) throws IOException {
        throw new IOException(message);
    }

    /**
     * Prefix and message are joined without a separator: "Load failed: " plus "timeout" gives
     * "Load failed: timeout".
     */
    public static void throwIo(String prefix, String message, Exception cause) throws IOException {
        throw new IOException(prefix + message, cause);
    }

    /**
     * The result is discarded.
     */
    @Override
    public void onSuccess(Object result) {
    }

    /**
     * Errors are swallowed: nothing is shown or logged.
     */
    @Override
    public void onError(Exception e) {
    }

    /// The stored password is never shown: the field masks what is typed.
    @Override
    public void onBindEditText(EditText editText) {
        // Replaces any input type the preference's layout set.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /// Applies the chosen language at once; an empty tag follows the system.
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a String of comma-separated language tags: "de" gives German, "" an
        // empty list.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags((String) newValue));
        // Returning true lets the preference store the new value.
        return true;
    }
}

/*
 * Builds the settings screen from R.xml.preferences and connects each entry to a handler. Most are
 * PreferenceActions objects told apart by a kind number, and the three colour entries use
 * ColorPickerClick. refreshSummaries rebuilds every summary, icon and enabled state from stored
 * values. It runs once after the preferences are inflated and again on each onResume, so changes
 * made in other screens appear on return. The two activity result launchers are created during
 * construction and send their results back through PreferenceActions.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lvcompass.R;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Einstellungen-Bildschirm. */
public class SettingsFragment extends PreferenceFragmentCompat {

    public final ActivityResultLauncher folderLauncher;

    public final ActivityResultLauncher importLauncher;

    /**
     * Each launcher hands its result to PreferenceActions with its own kind: 0 for the folder
     * launcher, 6 for the import launcher.
     */
    public SettingsFragment() {
        // AndroidX only accepts registerForActivityResult before the fragment is created, so
        // registering in the constructor meets that rule.
        folderLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                new PreferenceActions(this, 0));
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new PreferenceActions(this, 6));
    }

    // Lebenszyklus-Rückruf: Zusammenfassungen aktualisieren
    @Override public final void onResume() {
        super.onResume();
        refreshSummaries();
    }

    @Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML has to be inflated first. Until then, every findPreference call below finds
        // nothing.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        findPreference("pref_search_folder").setOnPreferenceClickListener(new PreferenceActions(this, 7));

        EditTextPreference pass = findPreference("pref_cloud_pass");
        // The password entry has two listeners: DefaultHandlers sets up its edit field, and
        // PreferenceActions kind 13 handles the entered value.
        pass.setOnBindEditTextListener(new DefaultHandlers());
        pass.setOnPreferenceChangeListener(new PreferenceActions(this, 13));

        findPreference("pref_cloud_path").setOnPreferenceClickListener(new PreferenceActions(this, 1));

        findPreference("pref_cloud_test").setOnPreferenceClickListener(new PreferenceActions(this, 2));

        findPreference("pref_import_clear").setOnPreferenceClickListener(new PreferenceActions(this, 3));

        findPreference("pref_cache_clear").setOnPreferenceClickListener(new PreferenceActions(this, 4));

        ((ListPreference) findPreference("pref_color_scheme")).setOnPreferenceChangeListener(new PreferenceActions(this, 5));

        ((ListPreference) findPreference("pref_language")).setOnPreferenceChangeListener(new DefaultHandlers());

        // Farbfelder: eigener Klick je Schlüssel
        for (String key : new String[]{"pref_color_bar", "pref_color_bg", "pref_color_fg"}) {
            findPreference(key).setOnPreferenceClickListener(new ColorPickerClick(this, key));
        }
        findPreference("pref_colors_reset").setOnPreferenceClickListener(new PreferenceActions(this, 8));

        findPreference("pref_private_storage").setOnPreferenceChangeListener(new PreferenceActions(this, 9));

        findPreference("pref_about_accessibility").setOnPreferenceClickListener(new PreferenceActions(this, 10));

        findPreference("pref_license").setOnPreferenceClickListener(new PreferenceActions(this, 11));

        findPreference("pref_about_version").setSummary(getResources().getString(R.string.version_summary, "1.1.0"));

        findPreference("pref_about_privacy").setOnPreferenceClickListener(new PreferenceActions(this, 12));

        refreshSummaries();
    }

    /** Zusammenfassungen aller Einträge aktualisieren. */
    public final void refreshSummaries() {
        // packageName plus "_preferences" is the file that the default shared preferences of
        // AndroidX use, so this reads the values the preference entries write.
        SharedPreferences prefs = requireContext()
                .getSharedPreferences(requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // verwaltete Einträge ausgrauen, Hinweis zeigen
        HashSet<String> managed = new HashSet<>(requireContext()
                .getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE)
                .getStringSet("managed", Collections.emptySet()));
        // The note is visible only when the managed set in dorrilio_state is not empty.
        Preference note = findPreference("pref_managed_note");
        boolean visible = !managed.isEmpty();
        note.setVisible(visible);
        // Keys missing from this screen are skipped. setEnabled acts only while pref is still enabled, so
        // repeated refreshes change nothing further.
        for (String key : managed) {
            // Each key in the managed set turns off the matching entry on this screen.
            Preference pref = findPreference(key);
            if (pref != null) pref.setEnabled(false);
        }
        // The licence summary is built from the current status on every refresh.
        findPreference("pref_license").setSummary(LicenseManager
                .describeLicense(requireContext(), LicenseManager.getLicenseStatus(requireContext())));
        for (String key : new String[]{"pref_color_bar", "pref_color_bg", "pref_color_fg"}) {
            // A stored 0 means no custom colour. The summary then shows color_default and the dot
            // stays transparent.
            int color = prefs.getInt(key, 0);
            Preference pref = findPreference(key);
            // Only the low 24 bits are printed, so a stored 0xFF3366CC shows as "#3366CC".
            pref.setSummary(color == 0 ? getString(R.string.color_default) : String.format("#%06X", 0xFFFFFF & color));
            // Kreisbild mit der gewählten Farbe
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // The size converts 28 dp to pixels, so a density of 2.0 gives a 56 by 56 pixel dot.
            int size = (int) (getResources().getDisplayMetrics().density * 28.0F);
            dot.setSize(size, size);
            dot.setColor(color == 0 ? Color.TRANSPARENT : color);
            // The 2 px grey ring keeps a transparent or pale dot visible against the background.
            dot.setStroke(2, 0xFF9E9E9E);
            pref.setIcon(dot);
        }
        String folder = prefs.getString("pref_search_folder", "");
        // The folder is stored as a Uri string. Empty means that no search folder has been chosen.
        findPreference("pref_search_folder").setSummary(folder.isEmpty() ? getString(R.string.folder_none)
                : SearchUtils.folderLabel(requireContext(), Uri.parse(folder)));
        // Only whether the encrypted value under pref_cloud_pass_enc is present is checked, and a
        // fixed mask is shown instead of the password.
        boolean hasPass = !prefs.getString("pref_cloud_pass_enc", "").isEmpty();
        findPreference("pref_cloud_pass")
                .setSummary(hasPass ? "••••••••" : getString(R.string.password_none));
        String cloudPath = prefs.getString("pref_cloud_path", "");
        // An empty cloud path is shown as cloud_root.
        findPreference("pref_cloud_path").setSummary(cloudPath.isEmpty() ? getString(R.string.cloud_root) : cloudPath);

        // Verbrauchsanzeigen: Anzahl + Speichergröße
        List<File> sources = ImportHelper.listImportFiles(requireContext());
        long size = 0;
        for (File file : sources) size += file.length();
        // Shows the file count and total size through a plural resource, with the count used both
        // to pick the form and as the first argument.
        findPreference("pref_import_clear").setSummary(sources.isEmpty()
                ? getString(R.string.import_empty) : getResources().getQuantityString(
                R.plurals.files_summary, sources.size(), sources.size(),
                Formatter.formatShortFileSize(requireContext(), size)));
        // Speicherort: Pfad zeigen
        findPreference("pref_lv_folder").setSummary(CloudCache.getLvDir(requireContext()).getAbsolutePath());
        // listFiles returns null when the cache directory is missing or cannot be read, and that
        // case counts as zero files.
        File[] cacheFiles = CloudCache.getCloudCacheDir(requireContext()).listFiles(new LvFileFilter(0));
        int caches = cacheFiles == null ? 0 : cacheFiles.length;
        long cacheSize = 0;
        // The size is summed over the names in the cache index, resolved inside getLvDir, not over
        // cacheFiles. It is computed only when at least one cache file exists.
        if (caches != 0) {
            Context ctx = requireContext();
            for (Object name : CloudCache.loadIndex(ctx).values())
                cacheSize += new File(CloudCache.getLvDir(ctx), String.valueOf(name)).length();
        }
        // The cache summary uses the file count from the filtered listing, with the size summed
        // from the index.
        findPreference("pref_cache_clear").setSummary(caches == 0 ? getString(R.string.cache_empty)
                : getResources().getQuantityString(R.plurals.files_summary, caches, caches,
                Formatter.formatShortFileSize(requireContext(), cacheSize)));
    }
}

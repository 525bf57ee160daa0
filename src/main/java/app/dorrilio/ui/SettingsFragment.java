package app.dorrilio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.lvcompass.R;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import prefs.PreferenceController;
import prefs.PreferenceFragment;
import prefs.PreferenceListAdapter;
import prefs.PreferenceXmlInflater;

/** Einstellungen-Bildschirm. */
public class SettingsFragment extends PreferenceFragment {

    public final androidx.fragment.app.q_2 folderLauncher;

    public final androidx.fragment.app.q_2 importLauncher;

    /**
     * Each launcher hands its result to SettingsCallback with its own kind: 0 for the folder
     * launcher, 6 for the import launcher.
     */
    public SettingsFragment() {
        androidx.fragment.app.l0_2 folderContract = new androidx.fragment.app.l0_2(1);
        folderLauncher = (androidx.fragment.app.q_2) H(new SettingsCallback(this, 0), folderContract);
        androidx.fragment.app.l0_2 importContract = new androidx.fragment.app.l0_2(4);
        importLauncher = (androidx.fragment.app.q_2) H(new SettingsCallback(this, 6), importContract);
    }

    // Lebenszyklus-Rückruf: Zusammenfassungen aktualisieren
    @Override public final void A() {
        // Summaries are rebuilt here as well as at the end of onCreatePreferences.
        C = true;
        refreshSummaries();
    }

    @Override public final void onCreatePreferences(String rootKey) {
        PreferenceController pm = manager;
        if (pm == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = J();
        pm.noCommit = true; // Änderungen beim Einlesen sammeln und gemeinsam speichern
        PreferenceXmlInflater inflater = new PreferenceXmlInflater(context, pm);
        XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
        PreferenceGroup group;
        try {
            group = inflater.inflate(xml);
        } finally {
            xml.close();
        }
        PreferenceScreen screen = (PreferenceScreen) group;
        Preference target = screen;
        target.k(pm);
        // Values written while inflating are applied in one batch, and only then is noCommit
        // cleared. Clearing it earlier would let later writes bypass the batch.
        SharedPreferences.Editor seed = pm.editor;
        if (seed != null) seed.apply();
        pm.noCommit = false;
        if (rootKey != null) { // Unterbildschirm als Wurzel
            target = screen.y(rootKey);
            // A rootKey that names anything other than a PreferenceScreen ends setup here. No
            // listeners or summaries are attached in that case.
            if (!(target instanceof PreferenceScreen)) {
                androidx.fragment.app.e0_2.l(androidx.activity.n_2.b("Preference object with key ", rootKey,
                        " is not a PreferenceScreen"));
                return;
            }
        }
        PreferenceScreen newScreen = (PreferenceScreen) target;
        PreferenceController current = manager;
        PreferenceGroup previous = current.screen;
        // The screen is replaced only when it changed. n() runs on the outgoing screen before the
        // swap.
        if (newScreen != previous) {
            if (previous != null) {
                previous.n();
            }
            current.screen = newScreen;
            havePrefs = true;
            if (initDone) {
                Handler bindHandler = handler;
                // At most one message 1 is queued, so several screen changes before it is handled
                // lead to a single bind.
                if (!bindHandler.hasMessages(1)) {
                    bindHandler.obtainMessage(1).sendToTarget();
                }
            }
        }
        // From here on findPreference results are used without null checks. Every key below must
        // be reachable from the screen set above.
        findPreference("pref_search_folder").f = new SettingsCallback(this, 7);

        EditTextPreference pass = (EditTextPreference) findPreference("pref_cloud_pass");
        pass.U = new androidx.fragment.app.e0_2();
        pass.e = new SettingsCallback(this, 13);

        findPreference("pref_cloud_path").f = new SettingsCallback(this, 1);

        findPreference("pref_cloud_test").f = new SettingsCallback(this, 2);

        findPreference("pref_import_clear").f = new SettingsCallback(this, 3);

        findPreference("pref_cache_clear").f = new SettingsCallback(this, 4);

        ((ListPreference) findPreference("pref_color_scheme")).e = new SettingsCallback(this, 5);

        ((ListPreference) findPreference("pref_language")).e = new androidx.fragment.app.e0_2();

        // Farbfelder: eigener Klick je Schlüssel
        for (String key : new String[]{"pref_color_bar", "pref_color_bg", "pref_color_fg"}) {
            // Each colour field gets its own handler that carries its key, so one class serves all
            // three.
            findPreference(key).f = new ColorPickerClick(this, key);
        }
        findPreference("pref_colors_reset").f = new SettingsCallback(this, 8);

        findPreference("pref_private_storage").e = new SettingsCallback(this, 9);

        findPreference("pref_about_accessibility").f = new SettingsCallback(this, 10);

        findPreference("pref_license").f = new SettingsCallback(this, 11);

        findPreference("pref_about_version").v(k().getString(R.string.version_summary, "1.1.0"));

        findPreference("pref_about_privacy").f = new SettingsCallback(this, 12);

        refreshSummaries();
    }

    /** Zusammenfassungen aller Einträge aktualisieren. */
    public final void refreshSummaries() {
        // Preferences are read fresh on every call. Nothing is cached between refreshes.
        SharedPreferences sp = J()
                .getSharedPreferences(PreferenceController.sharedPreferencesName(J()), Context.MODE_PRIVATE);
        // verwaltete Einträge ausgrauen, Hinweis zeigen
        HashSet<String> managed = new HashSet<>(J()
                .getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE)
                .getStringSet("managed", Collections.emptySet()));
        Preference note = findPreference("pref_managed_note");
        boolean visible = !managed.isEmpty();
        // The note changes only when its visibility differs. The adapter's sync runnable is
        // removed before it is posted again, so at most one is pending.
        if (note.w != visible) {
            note.w = visible;
            PreferenceListAdapter listAdapter = note.G;
            if (listAdapter != null) {
                Handler listHandler = listAdapter.handler;
                androidx.fragment.app.g sync = listAdapter.syncRunnable;
                listHandler.removeCallbacks(sync);
                listHandler.post(sync);
            }
        }
        // Keys missing from this screen are skipped. p is cleared only while it is still true, so
        // repeated refreshes change nothing further.
        for (String key : managed) {
            Preference p = findPreference(key);
            if (p != null && p.p) {
                p.p = false;
                p.i(p.w());
                p.h();
            }
        }
        findPreference("pref_license").v(LicenseUtils
                .summary(J(), LicenseUtils.state(J())));
        for (String key : new String[]{"pref_color_bar", "pref_color_bg", "pref_color_fg"}) {
            // A stored 0 means no colour was chosen: the summary shows the default text and the
            // dot stays transparent. Otherwise only the low 24 bits are printed, e.g. 0xFF3366CC
            // gives #3366CC.
            int c = sp.getInt(key, 0);
            Preference p = findPreference(key);
            p.v(c == 0 ? l(R.string.color_default) : String.format("#%06X", 0xFFFFFF & c));
            // Kreisbild mit der gewählten Farbe
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // 28 dp converted to pixels: at density 2.0 the dot is 56 px square.
            int size = (int) (k().getDisplayMetrics().density * 28.0F);
            dot.setSize(size, size);
            dot.setColor(c == 0 ? Color.TRANSPARENT : c);
            // The grey outline keeps the dot visible when its fill is transparent.
            dot.setStroke(2, 0xFF9E9E9E);
            if (p.k != dot) {
                p.k = dot;
                p.j = 0;
                p.h();
            }
        }
        String folder = sp.getString("pref_search_folder", "");
        findPreference("pref_search_folder").v(folder.isEmpty() ? l(R.string.folder_none)
                : SearchUtils.displayName(J(), Uri.parse(folder)));
        // Only whether an encrypted password is stored decides the summary. Its value is never
        // shown.
        boolean hasPass = !sp.getString("pref_cloud_pass_enc", "").isEmpty();
        findPreference("pref_cloud_pass")
                .v(hasPass ? "••••••••" : l(R.string.password_none));
        String cloudPath = sp.getString("pref_cloud_path", "");
        findPreference("pref_cloud_path").v(cloudPath.isEmpty() ? l(R.string.cloud_root) : cloudPath);

        // Verbrauchsanzeigen: Anzahl + Speichergröße
        List<File> sources = ImportHelper.importedFiles(J());
        long size = 0;
        for (File f : sources) size += f.length();
        findPreference("pref_import_clear").v(sources.isEmpty()
                ? l(R.string.import_empty) : k().getQuantityString(
                R.plurals.files_summary, sources.size(), sources.size(),
                Formatter.formatShortFileSize(J(), size)));
        // Speicherort: Pfad zeigen
        findPreference("pref_lv_folder").v(CloudCache.lvFolder(J()).getAbsolutePath());
        // listFiles returns null when the folder is missing or unreadable, which counts as zero
        // cache files.
        File[] cacheFiles = CloudCache.cacheFolder(J()).listFiles(new CacheFileFilter(0));
        int caches = cacheFiles == null ? 0 : cacheFiles.length;
        long cacheSize = 0;
        // The size is summed over the names in the cache index, resolved inside lvFolder, not over
        // cacheFiles. It is computed only when at least one cache file exists.
        if (caches != 0) {
            Context ctx = J();
            for (Object name : CloudCache.cacheIndex(ctx).values())
                cacheSize += new File(CloudCache.lvFolder(ctx), String.valueOf(name)).length();
        }
        findPreference("pref_cache_clear").v(caches == 0 ? l(R.string.cache_empty)
                : k().getQuantityString(R.plurals.files_summary, caches, caches,
                Formatter.formatShortFileSize(J(), cacheSize)));
    }
}

/*
 * Prepares app-wide state each time the process starts, before any activity runs. When the device
 * supplies managed app restrictions, their cloud settings, cloud password, license profile and
 * license key are copied into local storage. The preference keys filled this way are recorded
 * under "managed" in the "dorrilio_state" preferences. It then applies the private-storage flag,
 * migrates the files named by records in the cloud cache directory and starts a background task.
 * It also copies the bundled demo project on first run and sets night mode and app locale from
 * saved preferences.
 */
package de.braridex.dorrilio;

import android.app.Application;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.dorrilio.ui.DefaultHandlers;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

import app.dorrilio.ui.BackgroundTask;

import okhttp3.OkHttpClient;

import androidx.preference.PreferenceManager;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.LicenseManager;
import app.dorrilio.ui.LvFileFilter;

public class App extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        Bundle restrictions = null;
        // getSystemService may return null and the restrictions bundle may be empty; either case
        // skips the whole import block and leaves managedKeys empty.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE);
        if (restrictionsManager != null) {
            restrictions = restrictionsManager.getApplicationRestrictions();
        }
        // Collects the preference keys whose values were taken from restrictions in this run.
        HashSet managedKeys = new HashSet();
        if (restrictions != null && !restrictions.isEmpty()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Each pair maps a restriction key at index 0 to a preference key at index 1, and only
            // the first three pairs are read. An empty or absent string leaves the stored
            // preference as it was.
            for (int i = 0; i < 3; i++) {
                String[] keyPair = ImportHelper.CLOUD_PREF_KEYS[i];
                String value = restrictions.getString(keyPair[0], "");
                if (!value.isEmpty()) {
                    editor.putString(keyPair[1], value);
                    managedKeys.add(keyPair[1]);
                }
            }
            // A toggle is copied only when its key is present, so an absent toggle keeps its
            // stored value instead of becoming false.
            for (int i = 0; i < 3; i++) {
                String[] keyPair = ImportHelper.CLOUD_TOGGLE_KEYS[i];
                if (restrictions.containsKey(keyPair[0])) {
                    editor.putBoolean(keyPair[1], restrictions.getBoolean(keyPair[0]));
                    managedKeys.add(keyPair[1]);
                }
            }
            editor.apply();
            String password = restrictions.getString("cloud_password", "");
            if (!password.isEmpty()) {
                // The stored password is decrypted and compared first, so storeCloudPassword runs
                // only when the managed value differs. The key is marked managed in both cases.
                if (!password.equals(ImportHelper.decryptCloudPassword(this))) {
                    ImportHelper.storeCloudPassword(this, password);
                }
                managedKeys.add("pref_cloud_pass");
            }
            String trim = restrictions.getString("company_name", "").trim();
            String trim2 = restrictions.getString("user_name", "").trim();
            // The profile is saved only when both trimmed names are non-empty and at least one
            // differs from what LicenseManager already holds.
            if (!trim.isEmpty() && !trim2.isEmpty() && (!trim.equals(LicenseManager.getCompany(this)) || !trim2.equals(LicenseManager.getLicensePrefs(this).getString("user", "")))) {
                LicenseManager.saveProfile(this, trim, trim2);
            }
            String string3 = restrictions.getString("license_key", "");
            OkHttpClient client = LicenseManager.client;
            // Runs whenever restrictions exist, so a missing license_key entry stores an empty
            // key. Non-alphanumerics are removed and letters uppercased, so "ab-12 cd" becomes
            // "AB12CD".
            getSharedPreferences("license", 0).edit().putString("key", string3.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT)).apply();
        }
        // Written on every start, so without restrictions an empty set replaces any earlier one.
        getSharedPreferences("dorrilio_state", MODE_PRIVATE).edit().putStringSet("managed", new HashSet<>(managedKeys)).apply();
        // This is a static field of CloudCache, so it is set here before the other CloudCache
        // calls in this method.
        CloudCache.privateStorage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_private_storage", false);
        CloudCache.getLvDir(this);
        File[] recordFiles = CloudCache.getCloudCacheDir(this).listFiles(new LvFileFilter(1));
        // listFiles returns null when the directory is missing or unreadable, and then no
        // migration happens.
        if (recordFiles != null) {
            for (File file : recordFiles) {
                String content = CloudCache.readFile(file);
                FileRecord record;
                // A file that cannot be read or parsed is skipped. For each parsed record, its
                // title is passed to migrateFile, and so is its cover name when that is present.
                if (content == null) {
                    record = null;
                } else {
                    record = FileRecord.parse(content);
                }
                if (record != null) {
                    CloudCache.migrateFile(this, record.title);
                    if (record.coverName != null) {
                        CloudCache.migrateFile(this, record.coverName);
                    }
                }
            }
        }
        AsyncUtils.postTask(new BackgroundTask(2, this), new DefaultHandlers(), new DefaultHandlers());
        SharedPreferences demoPrefs = getSharedPreferences("demo", MODE_PRIVATE);
        // The label lets the IOException handler leave this block and skip both saveImportProject
        // and the installed flag, so the copy is tried again on the next start.
        demo:
        if (!demoPrefs.getBoolean("installed", false)) {
            File demoFile = new File(ImportHelper.getImportDir(this), "Test-LV.X86");
            try (InputStream input = getAssets().open("Test-LV.X86");
                 FileOutputStream fileOutputStream = new FileOutputStream(demoFile)) {
                // Copies the asset in 16384-byte chunks until read returns 0 or -1.
                byte[] buffer = new byte[16384];
                while (true) {
                    int count = input.read(buffer);
                    if (count <= 0) {
                        break;
                    } else {
                        fileOutputStream.write(buffer, 0, count);
                    }
                }
            } catch (IOException unused) {
                // drop a partial copy; the demo stays marked as not installed
                demoFile.delete();
                break demo;
            }
            // Reached only after the whole asset has been written without an exception.
            ImportHelper.saveImportProject(this, "Test-LV.X86", "Test-LV");
            demoPrefs.edit().putBoolean("installed", true).apply();
        }
        String colorScheme = ImportHelper.getColorScheme(this);
        // Only "sepia" and "negativ" force a mode, light and dark respectively; every other scheme
        // follows the system setting.
        switch (colorScheme) {
            case "sepia":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "negativ":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "");
        // An empty value leaves the app locale unchanged; otherwise the value is parsed as a
        // comma-separated list of language tags.
        if (!language.isEmpty()) {
            AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.forLanguageTags(language));
        }
    }
}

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
        // If the service is unavailable, no restrictions are applied.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService("restrictions");
        if (restrictionsManager != null) {
            restrictions = restrictionsManager.getApplicationRestrictions();
        }
        // Holds the pref keys set by restrictions. It is always written below, even when empty, so
        // keys recorded by an earlier run are replaced.
        HashSet hashSet = new HashSet();
        if (restrictions != null && !restrictions.isEmpty()) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Each pair is a restriction key and a pref key. Empty restriction values are skipped,
            // so they never overwrite a user's setting. Both arrays need at least three entries.
            for (int i = 0; i < 3; i++) {
                String[] strArr = ImportHelper.CLOUD_PREF_KEYS[i];
                String string = restrictions.getString(strArr[0], "");
                if (!string.isEmpty()) {
                    edit.putString(strArr[1], string);
                    hashSet.add(strArr[1]);
                }
            }
            for (int i2 = 0; i2 < 3; i2++) {
                String[] strArr2 = ImportHelper.CLOUD_TOGGLE_KEYS[i2];
                // containsKey is checked because getBoolean returns false for an absent key.
                // Without it, absent keys would force false.
                if (restrictions.containsKey(strArr2[0])) {
                    edit.putBoolean(strArr2[1], restrictions.getBoolean(strArr2[0]));
                    hashSet.add(strArr2[1]);
                }
            }
            edit.apply();
            String string2 = restrictions.getString("cloud_password", "");
            if (!string2.isEmpty()) {
                // The password is rewritten only when it differs from the stored one, but it is
                // marked managed either way.
                if (!string2.equals(ImportHelper.decryptCloudPassword(this))) {
                    ImportHelper.storeCloudPassword(this, string2);
                }
                hashSet.add("pref_cloud_pass");
            }
            String trim = restrictions.getString("company_name", "").trim();
            String trim2 = restrictions.getString("user_name", "").trim();
            // The profile is saved only when both names are non-empty and at least one differs
            // from the stored value.
            if (!trim.isEmpty() && !trim2.isEmpty() && (!trim.equals(LicenseManager.getCompany(this)) || !trim2.equals(LicenseManager.getLicensePrefs(this).getString("user", "")))) {
                LicenseManager.saveProfile(this, trim, trim2);
            }
            String string3 = restrictions.getString("license_key", "");
            OkHttpClient client = LicenseManager.client;
            // The key is always written, so an empty restriction clears it. Non-alphanumerics are
            // stripped and the rest is uppercased with the root locale. For example, "ab-12 cd"
            // becomes "AB12CD".
            getSharedPreferences("license", 0).edit().putString("key", string3.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT)).apply();
        }
        getSharedPreferences("dorrilio_state", 0).edit().putStringSet("managed", new HashSet<>(hashSet)).apply();
        CloudCache.privateStorage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_private_storage", false);
        CloudCache.getLvDir(this);
        File[] fileArrListFiles = CloudCache.getCloudCacheDir(this).listFiles(new LvFileFilter(1));
        // listFiles returns null if the directory is missing or cannot be read.
        if (fileArrListFiles != null) {
            for (File file : fileArrListFiles) {
                String content = CloudCache.readFile(file);
                FileRecord file2;
                // Unreadable or unparseable records are skipped.
                if (content == null) {
                    file2 = null;
                } else {
                    file2 = FileRecord.parse(content);
                }
                if (file2 != null) {
                    CloudCache.migrateFile(this, file2.title);
                    String str = file2.coverName;
                    if (str != null) {
                        CloudCache.migrateFile(this, str);
                    }
                }
            }
        }
        AsyncUtils.postTask(new BackgroundTask(2, this), new DefaultHandlers(), new DefaultHandlers());
        SharedPreferences sharedPreferences = getSharedPreferences("demo", 0);
        demo:
        if (!sharedPreferences.getBoolean("installed", false)) {
            File file3 = new File(ImportHelper.getImportDir(this), "Test-LV.X86");
            try (InputStream inputStreamOpen = getAssets().open("Test-LV.X86");
                 FileOutputStream fileOutputStream = new FileOutputStream(file3)) {
                byte[] bArr = new byte[16384];
                while (true) {
                    int i3 = inputStreamOpen.read(bArr);
                    // read returns -1 at end of stream.
                    if (i3 <= 0) {
                        break;
                    } else {
                        fileOutputStream.write(bArr, 0, i3);
                    }
                }
            } catch (IOException unused) {
                // drop a partial copy; the demo stays marked as not installed
                file3.delete();
                break demo;
            }
            ImportHelper.saveImportProject(this, "Test-LV.X86", "Test-LV");
            sharedPreferences.edit().putBoolean("installed", true).apply();
        }
        String colorScheme = ImportHelper.getColorScheme(this);
        // Throws NullPointerException on a null scheme.
        colorScheme.getClass();
        switch (colorScheme) {
            case "sepia":
                AppCompatDelegate.setDefaultNightMode(1);
                break;
            case "negativ":
                AppCompatDelegate.setDefaultNightMode(2);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(-1);
                break;
        }
        String string4 = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "");
        // An empty preference leaves the app locale unchanged.
        if (!string4.isEmpty()) {
            AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.forLanguageTags(string4));
        }
    }
}

/*
 * Covers licensing and managed configuration. Restarting the application applies the managed
 * restrictions to the settings, the encrypted cloud password and the licence profile, and records
 * which keys it applied. While the licence is locked, the launcher activity hands over to the
 * licence screen. The screen checks the names, saves them and stays locked when the server refuses
 * a request. The LicenseManager and LicenseInfo rules for messages, status text, day rounding and
 * key cleaning are checked directly. The expected server answers appear as status codes in the
 * messages.
 */
package com.lvcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.LicenseInfo;
import app.dorrilio.ui.LicenseManager;

import de.braridex.dorrilio.App;
import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns the message text of the most recent dialog, which is where the licence screen
     * reports server answers and errors.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        TestSupport.settle();
    }

    /// Demo installed once, managed restrictions and scheme applied, the launcher gated to the licence, the managed key checked.
    @Test
    public void startAppliesManagedSetAndGatesLauncher() throws Exception {
        // The first start has already installed the demo file and registered its display name in
        // import_projects.
        File demo = new File(ImportHelper.getImportDir(app), "Test-LV.X86");
        assertTrue(demo.length() > 0);
        assertEquals("Test-LV", app.getSharedPreferences("import_projects", 0).getString("Test-LV.X86", null));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // These values are set by the user before the restrictions are applied, so the test can
        // see which of them get overridden.
        prefs.edit().putString("pref_cloud_path", "Mine").putString("pref_color_scheme", "negativ").commit();
        Bundle b = new Bundle();
        b.putString("cloud_url", TestSupport.CLOUD);
        b.putString("cloud_user", "tester");
        // The empty managed path leaves the user's own path in place, and the key is missing from
        // the managed set below.
        b.putString("cloud_path", "");
        b.putBoolean("cloud_enabled", true);
        b.putBoolean("include_tables", true);
        b.putBoolean("private_storage", false);
        b.putString("cloud_password", "s3cret");
        b.putString("company_name", " Muster GmbH ");
        b.putString("user_name", "Anna");
        // The key is stored in upper case with hyphens and spaces removed.
        b.putString("license_key", "abcde-12345 fghij");
        RestrictionsManager rm = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(rm).setApplicationRestrictions(b);
        // The demo file is deleted before the second onCreate, and it is not reinstalled, so it is
        // installed only on the first start.
        demo.delete();
        ((App) app).onCreate();
        assertFalse(demo.exists());
        assertEquals(TestSupport.CLOUD, prefs.getString("pref_cloud_url", null));
        assertEquals("tester", prefs.getString("pref_cloud_user", null));
        assertEquals("Mine", prefs.getString("pref_cloud_path", null));
        assertTrue(prefs.getBoolean("pref_cloud_enabled", false) && prefs.getBoolean("pref_include_tables", false));
        assertFalse(prefs.getBoolean("pref_private_storage", true));
        assertEquals("s3cret", ImportHelper.decryptCloudPassword(app));
        // The password can be decrypted, but its plain text appears nowhere in the default
        // preferences.
        assertFalse(prefs.getAll().toString().contains("s3cret"));
        assertEquals("Muster GmbH", LicenseManager.getCompany(app));
        assertEquals("Anna", LicenseManager.getLicensePrefs(app).getString("user", ""));
        assertEquals("ABCDE12345FGHIJ", LicenseManager.getLicensePrefs(app).getString("key", null));
        SharedPreferences state = app.getSharedPreferences("dorrilio_state", 0);
        // The managed set lists only the keys that were actually applied. The password is recorded
        // under pref_cloud_pass.
        assertEquals(Set.of("pref_cloud_url", "pref_cloud_user", "pref_cloud_enabled", "pref_include_tables",
                "pref_private_storage", "pref_cloud_pass"), state.getStringSet("managed", null));
        // The scheme set by the user, "negativ", puts the app into night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch activity is resolved from the package's launch intent. Because the licence is
        // locked, it finishes and starts the licence screen.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(main instanceof MainActivity && main.isFinishing());
        assertEquals(LicenseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The number of lines already in the access log is counted, so only lines added by this
        // licence screen are searched.
        Path log = Path.of("target/stubs/access.log");
        long seen = Files.readAllLines(log).size();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestSupport.settle();
        // The stored key is displayed in five-character groups joined by hyphens, together with
        // the device id.
        assertEquals(licence.getString(R.string.license_key_line, "ABCDE-12345-FGHIJ", LicenseManager.getDeviceId(app)),
                ((TextView) licence.findViewById(R.id.license_device)).getText().toString());
        assertEquals(licence.getString(R.string.license_server_error, 403), dialogText());
        assertTrue(Files.readAllLines(log).stream().skip(seen).anyMatch(l -> l.contains("POST /dorrilio/verify ")));
        // With no restrictions the managed set becomes empty, but values applied before it, such
        // as the key and the cloud user, stay in place.
        shadowOf(rm).setApplicationRestrictions(new Bundle());
        ((App) app).onCreate();
        assertTrue(state.getStringSet("managed", null).isEmpty());
        assertEquals("ABCDE12345FGHIJ", LicenseManager.getLicensePrefs(app).getString("key", null));
        assertEquals("tester", prefs.getString("pref_cloud_user", null));
    }

    /// Automatic check, names checked and saved, trial refused with the server's code, a 15-character key refused, still locked, Back leaves.
    @Test
    public void licenceScreenSavesNamesButStaysLocked() throws Exception {
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestSupport.settle();
        // Without a saved company, the automatic check stops with the company-missing message.
        assertEquals(a.getString(R.string.license_company_missing), dialogText());
        assertEquals(a.getString(R.string.license_trial_over), ((TextView) a.findViewById(R.id.license_status)).getText().toString());
        assertEquals(a.getString(R.string.license_device, LicenseManager.getDeviceId(a)),
                ((TextView) a.findViewById(R.id.license_device)).getText().toString());
        a.userInput.setText("Anna");
        // A user name alone is not enough. The company field shows the error and the profile stays
        // incomplete.
        click(a, R.id.license_start_trial);
        assertEquals(a.getString(R.string.license_company_missing), a.companyInput.getError().toString());
        assertTrue(LicenseManager.isProfileIncomplete(a));
        a.companyInput.setText(" Muster GmbH");
        // Once both names are set the trial request is sent and refused with 403. The company is
        // saved trimmed, its field is locked and the trial button is hidden.
        click(a, R.id.license_start_trial);
        assertEquals(a.getString(R.string.license_server_error, 403), dialogText());
        assertTrue(LicenseManager.getLicenseStatus(a).isLocked());
        assertEquals("Muster GmbH", LicenseManager.getCompany(a));
        assertFalse(a.companyInput.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.license_start_trial).getVisibility());
        // Status 3 with a saved company gives the lifetime text that names the company.
        assertEquals(a.getString(R.string.license_lifetime, "Muster GmbH"), LicenseManager.describeLicense(a, new LicenseInfo(3, 0, 0)));
        ((EditText) a.findViewById(R.id.license_key)).setText("ABCDE-12345-FGHIJ");
        // A key in the correct 15-character format reaches the server, is not found, and is not
        // saved.
        click(a, R.id.license_activate);
        assertEquals(a.getString(R.string.license_not_found), dialogText());
        assertEquals("", LicenseManager.getLicensePrefs(a).getString("key", ""));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    /// Errors: an empty user name and a wrong key format are refused; recheck shows the server's code.
    @Test
    public void wrongInputAndRecheckShowTheirMessages() throws Exception {
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        TestSupport.settle();
        a.companyInput.setText("Muster GmbH");
        ((EditText) a.findViewById(R.id.license_key)).setText("ABCDE-12345");
        click(a, R.id.license_activate);
        assertEquals(a.getString(R.string.license_user_missing), a.userInput.getError().toString());
        assertTrue(LicenseManager.isProfileIncomplete(a));
        a.userInput.setText("Anna");
        click(a, R.id.license_activate);
        // With the names complete, the short key is refused for its format without any server
        // reply.
        assertEquals(a.getString(R.string.license_key_format), dialogText());
        // A recheck reports the server's 403 in the dialog.
        click(a, R.id.license_recheck);
        assertEquals(a.getString(R.string.license_server_error, 403), dialogText());
    }

    /// Licence rules: reason messages, status texts, lock and day rounding, today's trial end, key cleaning.
    @Test
    public void licenceRules() throws Exception {
        // Known reason codes map to their messages, and both machine codes share the other-device
        // text. An empty or unknown reason gives the generic server error with the status code.
        String[][] reasons = {{"not_found", app.getString(R.string.license_not_found)},
                {"wrong_product", app.getString(R.string.license_wrong_product)}, {"reset", app.getString(R.string.license_reset)},
                {"expired", app.getString(R.string.license_key_expired)}, {"deactivated", app.getString(R.string.license_deactivated)},
                {"machine_mismatch", app.getString(R.string.license_other_device)},
                {"already_active", app.getString(R.string.license_other_device)},
                {"", app.getString(R.string.license_server_error, 500)}, {"odd", app.getString(R.string.license_server_error, 500)}};
        for (String[] r : reasons) assertEquals(r[1], LicenseManager.getErrorMessage(app, r[0], 500));
        long day = 86_400_000L, now = System.currentTimeMillis();
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(now));
        // Trial days are rounded up: two days and one millisecond count as 3 days left.
        assertEquals(app.getResources().getQuantityString(R.plurals.license_trial_left, 3, 3),
                LicenseManager.describeLicense(app, new LicenseInfo(1, now + 2 * day + 1, now)));
        // Statuses 2 and 5 include the formatted end date. Without a saved company, status 3 uses
        // the plain lifetime text.
        assertEquals(app.getString(R.string.license_licensed_plain, date), LicenseManager.describeLicense(app, new LicenseInfo(2, now, now)));
        assertEquals(app.getString(R.string.license_lifetime_plain), LicenseManager.describeLicense(app, new LicenseInfo(3, now, now)));
        assertEquals(app.getString(R.string.license_trial_over), LicenseManager.describeLicense(app, new LicenseInfo(4, now, now)));
        assertEquals(app.getString(R.string.license_expired, date), LicenseManager.describeLicense(app, new LicenseInfo(5, now, now)));
        // Only statuses 4 and 5 lock the app.
        for (int s = 1; s <= 5; s++) assertEquals(s >= 4, new LicenseInfo(s, 0, 0).isLocked());
        // Whole days rounded up: 1 ms and exactly one day both give 1, one day plus 1 ms gives 2,
        // and a past end gives 0.
        assertEquals(1, new LicenseInfo(1, now + 1, now).daysLeft);
        assertEquals(1, new LicenseInfo(1, now + day, now).daysLeft);
        assertEquals(2, new LicenseInfo(1, now + day + 1, now).daysLeft);
        assertEquals(0, new LicenseInfo(1, now - day, now).daysLeft);
        // A fresh install already counts as trial over. Its installTime holds the trial end, which
        // is 30 days after the later of the install time and a fixed start instant.
        LicenseInfo today = LicenseManager.getLicenseStatus(app);
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
        assertEquals(4, today.status);
        assertEquals(Math.max(installed, Instant.parse("2026-09-14T00:00:00Z").toEpochMilli()) + 30 * day, today.installTime);
        // Cleaned keys with 14 or 16 characters, or with a non-ASCII letter, fail the format check
        // locally.
        assertEquals(app.getString(R.string.license_key_format), LicenseManager.activateKey(app, "ABCDE-12345-FGHI"));
        assertEquals(app.getString(R.string.license_key_format), LicenseManager.activateKey(app, "ABCDE-12345-FGHIJK"));
        assertEquals(app.getString(R.string.license_key_format), LicenseManager.activateKey(app, "Äbcde-12345-fghi"));
        // Case, underscores and surrounding or inner spaces are cleaned, so this key passes the
        // format check and the server answers not_found.
        assertEquals(app.getString(R.string.license_not_found), LicenseManager.activateKey(app, " abcde_12345 fghij "));
    }
}

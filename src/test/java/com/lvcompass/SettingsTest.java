/*
 * Drives the settings screen under Robolectric and checks that each entry stores its value,
 * updates its summary or starts the right screen. Each test first builds SettingsActivity through
 * open(), then reaches entries by key through pref(), which finds the SettingsFragment in the
 * content frame, so open() must run before any helper that reads a preference. Clicks go through
 * click(), which waits for background work and the main looper, because summaries, dialogs and
 * file moves arrive only after the app's tasks finish. confirm() and pick() act on the latest
 * shown dialog, so each must follow the click that opened that dialog.
 */
package com.lvcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.LicenseManager;
import app.dorrilio.ui.SettingsFragment;
import de.braridex.dorrilio.App;
import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.SettingsActivity;
import widget.ColorAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context used for string lookups, preferences and the app's file folders.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); the preference helpers read the fragment from its current activity, which
     * changes after a recreation.
     */
    private ActivityController<SettingsActivity> screen;

    private void open() {
        // Runs create, start and post-create but not resume, which is enough for the fragment to
        // build its entries; the idle then runs work posted to the main looper during creation.
        screen = Robolectric.buildActivity(SettingsActivity.class).create().start().postCreate(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        // The fragment is looked up again on every call, so after the activity is recreated the
        // lookup reaches the new fragment.
        SettingsFragment f = (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f.findPreference(key);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text null, so a failed assertion shows a
        // readable value instead of throwing.
        return String.valueOf(pref(key).getSummary());
    }

    private void click(String key) throws Exception {
        // performClick runs the same handlers as a tap; settle() then lets the background tasks
        // and their main-thread results finish before the test reads any state.
        pref(key).performClick();
        TestSupport.settle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * -1 and -2 are DialogInterface's positive and negative button constants, so true accepts and
     * false cancels the latest AlertDialog.
     */
    private static void confirm(boolean ok) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(ok ? -1 : -2).performClick();
        // Runs the work the button handler posted, such as deleting files and refreshing
        // summaries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates an offline copy for a cloud path in the Projekte folder: the file gets the X83
     * sample's bytes and an entry file records it, so cache listings and usage summaries count it.
     */
    private File cached(String name) throws Exception {
        String path = TestSupport.CLOUD + "Projekte/" + name;
        File f = CloudCache.getOrCreateFile(ctx, path);
        Files.write(f.toPath(), TestSupport.sample("Test.X83"));
        CloudCache.writeEntryFile(ctx, new FileRecord(path, name, "Projekte/", true));
        return f;
    }

    /**
     * Opens a colour entry's dialog and taps one cell; the grid is the first child of the dialog's
     * custom container, and the item id passed equals the position.
     */
    private GridView pick(String key, int position) throws Exception {
        click(key);
        GridView g = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        g.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return g;
    }

    /// Folder picker, cloud password, cloud path browser and the summaries of the settings screen.
    @Test
    public void settingsScreen() throws Exception {
        open();
        Activity a = screen.get();
        assertFalse(pref("pref_managed_note").isVisible());
        // Nothing has been picked yet, so the summary falls back to the folder_none text.
        assertEquals(ctx.getString(R.string.folder_none), summary("pref_search_folder"));
        click("pref_search_folder");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree URI as the system folder picker returns it; the summary must show the part of the
        // document id after the volume prefix, so primary:Ausschreibungen gives Ausschreibungen.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Ausschreibungen");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Ausschreibungen", summary("pref_search_folder"));

        // The listener returns false, so the preference does not persist the typed text itself;
        // the app stores it encrypted instead, which the next two lines prove by decrypting it and
        // by finding it nowhere in the plain preferences.
        assertFalse(pref("pref_cloud_pass").callChangeListener("geheim"));
        assertEquals("geheim", ImportHelper.decryptCloudPassword(ctx));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getAll().toString().contains("geheim"));
        // A set password shows as a fixed mask, never as the password itself.
        assertEquals("••••••••", summary("pref_cloud_pass"));
        // An empty value clears the password, and the summary switches to password_none.
        pref("pref_cloud_pass").callChangeListener("");
        assertEquals(ctx.getString(R.string.password_none), summary("pref_cloud_pass"));

        click("pref_cloud_path");
        Intent browser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CloudFolderBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Cancelling the browser keeps the previous path, which is the cloud root while none is
        // set.
        shadowOf(a).receiveResult(browser, Activity.RESULT_CANCELED, null);
        assertEquals(ctx.getString(R.string.cloud_root), summary("pref_cloud_path"));
        click("pref_cloud_path");
        // An OK result carries the chosen folder in the path extra, and the summary shows it
        // unchanged.
        shadowOf(a).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("path", "Projekte/2026"));
        assertEquals("Projekte/2026", summary("pref_cloud_path"));

        // The version entry formats version_summary with the app's version name.
        assertEquals(ctx.getString(R.string.version_summary, "1.1.0"), summary("pref_about_version"));
        assertEquals(LicenseManager.describeLicense(ctx, LicenseManager.getLicenseStatus(ctx)), summary("pref_license"));
        // The LV folder summary is the absolute path of the folder CloudCache currently uses for
        // offline copies.
        assertEquals(CloudCache.getLvDir(ctx).getAbsolutePath(), summary("pref_lv_folder"));
    }

    /// The connection test reports the scan of the stand-in, and a refused password as an error.
    @Test
    public void cloudTestShowsResultOrError() throws Exception {
        // Enables the cloud with the test server, user tester and the correct password, so the
        // first connection test succeeds.
        TestSupport.useCloud(ctx, "Projekte");
        open();
        click("pref_cloud_test");
        Dialog ok = ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.cloud_test), text(ok, R.id.alertTitle));
        // The message is passed as assertion text so that a failure shows the dialog's content; it
        // must name the server's host and port.
        assertTrue(text(ok, android.R.id.message), text(ok, android.R.id.message).contains("localhost:8443"));
        // Replacing only the password makes the second test fail at login, which switches the
        // dialog title to cloud_test_failed.
        ImportHelper.storeCloudPassword(ctx, "falsch");
        click("pref_cloud_test");
        assertEquals(ctx.getString(R.string.cloud_test_failed), text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
    }

    /// Clearing imports and cache asks first, then deletes the files and updates the usage summaries.
    @Test
    public void clearImportsAndCacheAfterConfirm() throws Exception {
        // Empties the import folder first so that the summary counts exactly one file.
        for (File f : ImportHelper.getImportDir(ctx).listFiles()) f.delete();
        File imported = TestSupport.importSample(ctx, "Test.X83", "Neubau.X83");
        File copy = cached("Halle.X83");
        open();
        // The expected summary is the files_summary plural for one file, with its size formatted
        // as Android's short file size.
        assertEquals(ctx.getResources().getQuantityString(R.plurals.files_summary, 1, 1,
                android.text.format.Formatter.formatShortFileSize(ctx, imported.length())), summary("pref_import_clear"));
        // The cached copy makes the cache summary differ from cache_empty before clearing.
        assertNotEquals(ctx.getString(R.string.cache_empty), summary("pref_cache_clear"));
        click("pref_import_clear");
        // Cancelling must leave the file in place; only the positive button deletes.
        confirm(false);
        assertTrue(imported.exists());
        click("pref_import_clear");
        confirm(true);
        assertFalse(imported.exists());
        assertEquals(ctx.getString(R.string.import_empty), summary("pref_import_clear"));
        click("pref_cache_clear");
        confirm(true);
        assertFalse(copy.exists());
        // Both the file and its cache entry are removed, so the listing is empty.
        assertEquals(0, CloudCache.listCachedFiles(ctx).size());
        assertEquals(ctx.getString(R.string.cache_empty), summary("pref_cache_clear"));
    }

    /// A new colour scheme recreates the screen; a language is applied at once, an empty one follows the system.
    @Test
    public void schemeRecreatesAndLanguageAppliesAtOnce() throws Exception {
        open();
        // Keeps the instance from before the change so that the recreation can be detected by
        // identity.
        Activity before = screen.visible().get();
        ListPreference scheme = (ListPreference) pref("pref_color_scheme");
        // Mirrors what the preference does on a user choice: the value is stored only when the
        // listener accepts it.
        if (scheme.callChangeListener("sepia")) scheme.setValue("sepia");
        // The recreation is posted, so the looper must run before the controller holds the new
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, screen.get());
        // The new activity's theme state begins with the chosen scheme name followed by a bar.
        assertTrue(screen.get().themeState.startsWith("sepia|"));
        // A language tag is applied at once through AppCompat's application locales; the empty
        // value below clears them, so the system language applies again.
        assertTrue(pref("pref_language").callChangeListener("en"));
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        pref("pref_language").callChangeListener("");
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty());
    }

    /// The colour grid stores the pick, warns on low contrast, "no colour" and reset clear it.
    @Test
    public void colourGridWarnsAndResets() throws Exception {
        open();
        // Position 2 of the grid is black, stored as the opaque int 0xFF000000 under the entry's
        // own key.
        GridView g = pick("pref_color_bg", 2);
        assertTrue(g.getAdapter() instanceof ColorAdapter);
        // The grid has one cell more than the palette; position 0 is that extra cell and sets the
        // colour back to default, as the later pick of 0 shows.
        assertEquals(CloudCache.palette.length + 1, g.getAdapter().getCount());
        assertEquals(0xFF000000, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_color_bg", 0));
        // The black background is flagged with the low-contrast toast.
        assertEquals(ctx.getString(R.string.color_contrast_low), ShadowToast.getTextOfLatestToast());
        assertEquals("#000000", summary("pref_color_bg"));
        // Clears the toast record so that the next check counts only toasts from the foreground
        // pick.
        ShadowToast.reset();
        pick("pref_color_fg", 1);
        // White text on the black background raises no warning.
        assertEquals("#FFFFFF", summary("pref_color_fg"));
        assertEquals(0, ShadowToast.shownToastCount());
        pick("pref_color_fg", 0);
        assertEquals(ctx.getString(R.string.color_default), summary("pref_color_fg"));
        // Reset clears every custom colour, so the background summary also returns to
        // color_default.
        click("pref_colors_reset");
        assertFalse(CloudCache.hasCustomColors(ctx));
        assertEquals(ctx.getString(R.string.color_default), summary("pref_color_bg"));
    }

    /// Switching private storage moves the offline copies between the two LV folders and back.
    @Test
    public void privateStorageMovesCachedFiles() throws Exception {
        // Offline copies start in the LV folder of the external files directory, as the next
        // assertion pins.
        File external = cached("Lager.X83");
        File internal = new File(new File(ctx.getFilesDir(), "LV"), "Lager.X83");
        assertEquals(new File(new File(ctx.getExternalFilesDir(null), "LV"), "Lager.X83"), external);
        open();
        // Turning private storage on moves the copy to the LV folder under the internal files
        // directory and points the LV folder summary there.
        click("pref_private_storage");
        assertTrue(internal.exists());
        assertFalse(external.exists());
        assertEquals(internal.getParent(), summary("pref_lv_folder"));
        // Turning it off moves the copy back, and the cache still finds the file by its cloud
        // path.
        click("pref_private_storage");
        assertTrue(external.exists());
        assertFalse(internal.exists());
        assertTrue(CloudCache.isCached(ctx, TestSupport.CLOUD + "Projekte/Lager.X83"));
    }

    /// Accessibility and privacy open the browser, the licence entry opens the licence screen.
    @Test
    public void linksAndLicenceEntry() throws Exception {
        open();
        click("pref_about_accessibility");
        // getNextStartedActivity consumes the intent, so each check reads the one started by the
        // click just before it.
        Intent i = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ctx.getString(R.string.accessibility_url), i.getDataString());
        click("pref_about_privacy");
        assertEquals(ctx.getString(R.string.privacy_url), shadowOf(screen.get()).getNextStartedActivity().getDataString());
        click("pref_license");
        assertEquals(LicenseActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /// Entries set by the organisation are disabled and the note is shown.
    @Test
    public void managedEntriesDisabledWithNote() throws Exception {
        // Restricts the URL, the enabled switch and the password but not the user name, which
        // therefore stays editable; App.onCreate then runs again so that restrictions set after
        // start take effect.
        Bundle r = new Bundle();
        r.putString("cloud_url", TestSupport.CLOUD);
        r.putBoolean("cloud_enabled", true);
        r.putString("cloud_password", "secret");
        shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(r);
        ((App) ctx).onCreate();
        open();
        assertTrue(pref("pref_managed_note").isVisible());
        assertFalse(pref("pref_cloud_url").isEnabled());
        assertFalse(pref("pref_cloud_enabled").isEnabled());
        assertFalse(pref("pref_cloud_pass").isEnabled());
        assertTrue(pref("pref_cloud_user").isEnabled());
        // A managed entry still shows its managed value as its summary.
        assertEquals(TestSupport.CLOUD, summary("pref_cloud_url"));
    }
}

/*
 * Exercises the cloud features of the main project list and of the folder browser against a WebDAV
 * server under Robolectric. Before each test a new folder named with a nanoTime suffix is created,
 * the two sample files are uploaded into it, and the app's cloud settings are pointed at it. The
 * helpers drive menu items, list rows and dialog buttons, and each one ends with settle(), so that
 * the adapter, dialogs and toasts show the finished work before a test asserts. The tests cover
 * the offer to store files offline, detecting a newer server copy, removing a copy, a failed
 * download, copying to a chosen folder, and browser navigation, folder creation, cancelling and
 * refused connections.
 */
package com.lvcompass;

import static com.lvcompass.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.FileSlot;
import app.dorrilio.ui.ImportHelper;
import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server folder
     * and leftovers from earlier runs cannot collide with it.
     */
    private final String dir = "CloudTest-" + System.nanoTime();

    @Before
    public void putFiles() throws Exception {
        // A 201 answer confirms that the folder is new. The uploads below also expect 201, which
        // means they created new files rather than replacing existing ones.
        assertEquals(201, dav("MKCOL", dir + "/", null));
        assertEquals(201, dav("PUT", dir + "/Test.X83", sample("Test.X83")));
        assertEquals(201, dav("PUT", dir + "/Test.X84", sample("Test.X84")));
        // This runs after the uploads, so the first refresh in every test already sees both files.
        useCloud(ctx, dir);
    }

    private static MainActivity refreshed() throws Exception {
        // The activity is driven through postCreate so that its options menu exists before refresh
        // clicks the refresh item.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        refresh(a);
        return a;
    }

    private static void refresh(MainActivity a) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        settle();
    }

    /**
     * Linear search over the filtered adapter rows. It returns the first matching index, or -1
     * when no row matches. Every row is cast to FileSlot.
     */
    private static int row(MainActivity a, Predicate<FileSlot> p) {
        List rows = a.listAdapter.filtered;
        for (int i = 0; i < rows.size(); i++) if (p.test((FileSlot) rows.get(i))) return i;
        return -1;
    }

    /**
     * Expands the cloud group, long-presses the named file and picks a context entry by index.
     * Entry 0 stores the file offline. Entry 1 removes the offline copy of a stored file, or opens
     * the copy-to-cloud browser for a file that is not stored. The record is read again at the
     * same row index after settling.
     */
    private static FileRecord longPress(MainActivity a, String name, int entry) throws Exception {
        ListView list = a.findViewById(R.id.list);
        int g = row(a, s -> s.left != null && s.left.cloud);
        // The group row is clicked only when its name is missing from expandedProjects, so the
        // file rows are present for the search that follows.
        if (!a.expandedProjects.contains(((FileSlot) a.listAdapter.filtered.get(g)).left.name)) list.performItemClick(null, g, g);
        int f = row(a, s -> s.file != null && s.file.fileName.equals(name));
        // The long click must report that it was handled, otherwise no context dialog is shown.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, f, f));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        settle();
        return ((FileSlot) a.listAdapter.filtered.get(f)).file;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /**
     * Reads the whole cached copy stored under the given key. The tests pass a record's title or
     * coverName as that key. The stream is closed by try-with-resources.
     */
    private byte[] cached(String url) throws Exception {
        try (InputStream in = CloudCache.openCachedStream(ctx, url)) {
            return in.readAllBytes();
        }
    }

    /// Refresh lists the cloud files under their folder and offers to store them; Store stores both.
    @Test
    public void refreshListsCloudFilesAndOffersToStoreThem() throws Exception {
        MainActivity a = refreshed();
        FileSlot group = (FileSlot) a.listAdapter.filtered.get(row(a, s -> s.left != null && s.left.cloud));
        assertEquals(dir, group.left.getDisplayName());
        // Both files are listed under the group in name order.
        assertEquals(List.of("Test.X83", "Test.X84"), group.left.files.stream().map(f -> f.fileName).toList());
        // The refresh by itself has opened a dialog that offers to store both unstored cloud
        // files.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("2 Cloud-Dateien offline speichern?", text(ask, androidx.appcompat.R.id.alertTitle));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("2 Datei(en) offline gespeichert", ShadowToast.getTextOfLatestToast());
        for (FileRecord f : group.left.files) {
            assertTrue(f.storedOffline);
            assertArrayEquals(sample(f.fileName), cached(f.title));
        }
        // No file is left unstored, so the refresh shows no new offer. getLatestDialog still
        // returns the offer that was answered earlier, and it is no longer showing.
        refresh(a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /// A declined offer is not repeated; an unreadable cloud folder is reported while local projects stay.
    @Test
    public void declinedOfferIsNotRepeatedAndCloudErrorsAreShown() throws Exception {
        MainActivity a = refreshed();
        // The offer is declined here. The refresh that follows must not show the offer again.
        press(Dialog.BUTTON_NEGATIVE);
        refresh(a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Points the cloud path at a subfolder that does not exist, so the listing fails with HTTP
        // 404.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_path", dir + "/fehlt").apply();
        refresh(a);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Cloud: Ordner nicht lesbar (HTTP 404)"));
        // Only the cloud group disappears. The second assertion shows that local project groups
        // remain in the list.
        assertEquals(-1, row(a, s -> s.left != null && s.left.cloud));
        assertNotEquals(-1, row(a, s -> s.left != null));
    }

    /// Store offline with the price file, find the changed server copy, update it, remove it.
    @Test
    public void storeUpdateAndRemoveOfflineCopy() throws Exception {
        MainActivity a = refreshed();
        // Entry 0 stores a single file offline. The toast counts one file even though the price
        // file is cached alongside it.
        FileRecord x83 = longPress(a, "Test.X83", 0);
        assertEquals("1 Datei(en) offline gespeichert", ShadowToast.getTextOfLatestToast());
        assertTrue(x83.storedOffline);
        assertArrayEquals(sample("Test.X83"), cached(x83.title));
        // coverName is the key for the price file, which is Test.X84 in this sample.
        assertArrayEquals(sample("Test.X84"), cached(x83.coverName));
        // The text of the first cached entry carries a version marker, which must change after the
        // update below.
        String version = CloudCache.listCachedFiles(ctx).get(0).text;
        assertFalse(version.isEmpty());

        // Appending a comment changes the content. Uploading over an existing file answers 204
        // instead of 201.
        byte[] v2 = (new String(sample("Test.X83"), "UTF-8") + "\n<!-- v2 -->\n").getBytes("UTF-8");
        assertEquals(204, dav("PUT", dir + "/Test.X83", v2));
        refresh(a);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The refresh compares the stored version with the server's and reports one stored file
        // with a newer copy.
        assertEquals("Für 1 offline gespeicherte Dateien gibt es eine neuere Fassung in der Cloud.", text(ask, android.R.id.message));
        press(Dialog.BUTTON_POSITIVE);
        assertArrayEquals(v2, cached(x83.title));
        assertNotEquals(version, CloudCache.listCachedFiles(ctx).get(0).text);

        // The file is now stored, so entry 1 removes its offline copy together with the price
        // file.
        x83 = longPress(a, "Test.X83", 1);
        assertFalse(x83.storedOffline);
        assertFalse(CloudCache.isCached(ctx, x83.title));
        assertFalse(CloudCache.isCached(ctx, x83.coverName));
        // Removal leaves the offline directory empty, not just the index.
        assertEquals(0, CloudCache.getLvDir(ctx).list().length);
        assertTrue(CloudCache.listCachedFiles(ctx).isEmpty());
    }

    /// A file gone from the server fails to store with a message and leaves no offline copy.
    @Test
    public void storingAVanishedFileReportsTheFailure() throws Exception {
        MainActivity a = refreshed();
        // The file is deleted after the refresh, so its record still appears in the list while the
        // download finds it gone.
        assertEquals(204, dav("DELETE", dir + "/Test.X83", null));
        FileRecord x83 = longPress(a, "Test.X83", 0);
        // Only the prefix is compared, because the toast may continue with more detail after the
        // status code.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("1 Download(s) fehlgeschlagen: Datei nicht lesbar (HTTP 404)"));
        assertFalse(x83.storedOffline);
        assertFalse(CloudCache.isCached(ctx, x83.title));
        assertTrue(CloudCache.listCachedFiles(ctx).isEmpty());
    }

    /// Copy to cloud opens the folder browser; its folder gets the file and its price file.
    @Test
    public void copyToCloudCopiesFileAndPriceFile() throws Exception {
        // The target folder exists before the refresh, so the copy has somewhere to land and its
        // group can be listed afterwards.
        assertEquals(201, dav("MKCOL", dir + "/Ziel/", null));
        MainActivity a = refreshed();
        // This file is not stored offline, so entry 1 starts the folder browser for a result
        // instead of removing anything.
        longPress(a, "Test.X83", 1);
        Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CloudFolderBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // Simulates the browser returning OK with a folder path that is relative to the cloud
        // root.
        shadowOf(a).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", dir + "/Ziel"));
        settle();
        // Two files are counted because the price file is copied together with the chosen file.
        assertEquals("2 Datei(en) nach " + dir + "/Ziel kopiert", ShadowToast.getTextOfLatestToast());
        assertEquals(200, dav("GET", dir + "/Ziel/Test.X83", null));
        assertEquals(200, dav("GET", dir + "/Ziel/Test.X84", null));
        // The target folder shows up afterwards as a project group of its own.
        assertNotEquals(-1, row(a, s -> s.left != null && s.left.getDisplayName().equals("Ziel")));
    }

    /**
     * Settles after building so that the first folder listing has loaded before the caller reads
     * the rows.
     */
    private static CloudFolderBrowserActivity browser() throws Exception {
        CloudFolderBrowserActivity b = Robolectric.buildActivity(CloudFolderBrowserActivity.class).create().start().postCreate(null).get();
        settle();
        return b;
    }

    private static List<String> rows(CloudFolderBrowserActivity b) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < b.adapter.getCount(); i++) r.add((String) b.adapter.getItem(i));
        return r;
    }

    /**
     * indexOf returns -1 for a name that is not shown, and the click then goes to row -1.
     */
    private static void tap(CloudFolderBrowserActivity b, String name) throws Exception {
        int i = rows(b).indexOf(name);
        ((ListView) b.findViewById(R.id.list)).performItemClick(null, i, i);
        settle();
    }

    /**
     * Opens the new-folder dialog, types into the first child of its custom view and confirms with
     * the positive button.
     */
    private static void newFolder(CloudFolderBrowserActivity b, String name) throws Exception {
        shadowOf(b).clickMenuItem(R.id.action_new_folder);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        press(Dialog.BUTTON_POSITIVE);
    }

    /// Connect (endpoint probing from the bare host), browse down and up, new folder, OK returns the folder.
    @Test
    public void folderBrowserNavigatesCreatesAndReturnsTheFolder() throws Exception {
        assertEquals(201, dav("MKCOL", dir + "/Sub/", null));
        // Only host and port are given, with no scheme and no path, so the browser must work out
        // the endpoint itself.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_url", "localhost:8443").apply();
        CloudFolderBrowserActivity b = browser();
        // The bare host has become an https URL pointing at the per-user files endpoint.
        assertEquals("https://localhost:8443/remote.php/dav/files/tester/", b.rootPath);
        assertTrue(rows(b).contains(dir));
        // The root has no parent entry. Every level below it lists ".." first.
        assertFalse(rows(b).contains(".."));
        tap(b, dir);
        assertEquals(List.of("..", "Sub"), rows(b));
        tap(b, "Sub");
        assertEquals(List.of(".."), rows(b));
        // Back inside a subfolder goes up one level and keeps the browser open.
        b.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(List.of("..", "Sub"), rows(b));
        tap(b, "..");
        assertTrue(rows(b).contains(dir));
        tap(b, dir);

        // Counts the dialogs shown so far, so the blank-name case can be checked by how many
        // dialogs appear.
        int dialogs = ShadowDialog.getShownDialogs().size();
        newFolder(b, "  ");
        // Only the input dialog itself was added. A name made of spaces leads to no further
        // dialog, and the listing below shows no extra folder.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        newFolder(b, "Neu+1");
        // The new folder keeps its plus sign and is sorted among the others, after "..".
        assertEquals(List.of("..", "Neu+1", "Sub"), rows(b));

        shadowOf(b).clickMenuItem(R.id.action_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // The returned path is the current folder relative to the root, without a trailing slash.
        assertEquals(dir, shadowOf(b).getResultIntent().getStringExtra("path"));
        assertTrue(b.isFinishing());
    }

    /// Abort and Back at the root cancel; refused credentials and an http address are reported.
    @Test
    public void folderBrowserCancelsAndReportsRefusedConnections() throws Exception {
        CloudFolderBrowserActivity b = browser();
        // Abort finishes the browser with RESULT_CANCELED.
        shadowOf(b).clickMenuItem(R.id.action_abort);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
        b = browser();
        // Back at the root has no level to go up to, so it cancels just like Abort.
        b.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());

        // With a wrong password the server answers 401, and the browser reports this and finishes.
        ImportHelper.storeCloudPassword(ctx, "falsch");
        b = browser();
        assertEquals(ctx.getString(R.string.err_auth_failed, 401), ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        // A plain-http address is refused with a message, and the browser finishes.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_url", "http://localhost:8443/dav/").apply();
        b = browser();
        assertEquals("Nur https-Adressen sind erlaubt.", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }
}

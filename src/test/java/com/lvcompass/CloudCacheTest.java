/*
 * Robolectric tests of offline caching, password storage and position rendering. Files go through
 * getOrCreateFile and writeStreamToFile, entries through writeEntryFile and listCachedFiles, and
 * rows and detail text through bindPositionView and showDetail on the sample documents. The static
 * privateStorage switch is shared by all tests and reset after each one.
 */
package com.lvcompass;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import tender.ArchiveItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudCacheTest {
    /**
     * A cloud URL whose last segment, Test.X83, becomes the cache file name.
     */
    private static final String URL = TestSupport.CLOUD + "Projekte/Test.X83";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void publicStorage() {
        // privateStorage is static, so a test that fails after switching it would otherwise leave
        // the next test on the private root.
        CloudCache.privateStorage = false;
    }

    /**
     * Creates or reuses the cache file for url and fills it with content.
     */
    private File store(String url, byte[] content) throws IOException {
        File f = CloudCache.getOrCreateFile(ctx, url);
        CloudCache.writeStreamToFile(f, new ByteArrayInputStream(content));
        return f;
    }

    /// An offline copy is written, listed as stored offline, moved between the storage roots and removed.
    @Test
    public void offlineCopyIsWrittenListedMigratedAndRemoved() throws Exception {
        File f = store(URL, TestSupport.sample("Test.X83"));
        // The default public root is an LV folder in the external files dir.
        assertEquals(new File(new File(ctx.getExternalFilesDir(null), "LV"), "Test.X83"), f);
        FileRecord rec = new FileRecord(URL, "Test.X83", "Projekte", true);
        rec.text = "etag-1";
        CloudCache.writeEntryFile(ctx, rec);
        List<FileRecord> listed = CloudCache.listCachedFiles(ctx);
        assertEquals(1, listed.size());
        // title holds the URL and text the version string; packing all three fields into one
        // string lets a single assert check them.
        assertEquals(URL + "|etag-1|true", listed.get(0).title + "|" + listed.get(0).text + "|" + listed.get(0).storedOffline);
        // Test.X83 is already taken, so a different URL with the same file name gets " (2)" before
        // the extension.
        assertEquals("Test (2).X83", store(TestSupport.CLOUD + "Andere/Test.X83", new byte[1]).getName());

        CloudCache.privateStorage = true;
        // Moves the copy to the internal files dir, where it must still count as cached.
        CloudCache.migrateFile(ctx, URL);
        File moved = new File(new File(ctx.getFilesDir(), "LV"), "Test.X83");
        assertTrue(moved.exists());
        assertFalse(f.exists());
        assertTrue(CloudCache.isCached(ctx, URL));
        CloudCache.privateStorage = false;
        // Switching back moves it to the external root again.
        CloudCache.migrateFile(ctx, URL);
        assertTrue(f.exists());
        assertFalse(moved.exists());

        CloudCache.removeCachedFile(ctx, URL);
        assertFalse(f.exists());
        assertFalse(CloudCache.isCached(ctx, URL));
        // The entry outlives the removed file: it is still listed, only no longer stored offline.
        assertFalse(CloudCache.listCachedFiles(ctx).get(0).storedOffline);
    }

    private static InputStream broken() {
        // 100 zero bytes arrive before the stream fails, so the write has already started when it
        // breaks.
        return new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
            @Override public int read() throws IOException {
                throw new IOException("Verbindung abgebrochen");
            }
        });
    }

    /// A download that breaks off leaves the earlier copy whole, no part file and no new entry.
    @Test
    public void brokenDownloadLeavesNoHalfFile() throws Exception {
        File f = store(URL, TestSupport.sample("Test.X83"));
        assertThrows(IOException.class, () -> CloudCache.writeStreamToFile(f, broken()));
        // The existing copy must still hold the full sample, not the 100 bytes.
        assertArrayEquals(TestSupport.sample("Test.X83"), Files.readAllBytes(f.toPath()));
        File other = CloudCache.getOrCreateFile(ctx, TestSupport.CLOUD + "Neu.X84");
        assertThrows(IOException.class, () -> CloudCache.writeStreamToFile(other, broken()));
        // Only the first file is in the folder: no partial or temporary file remains and no
        // Neu.X84 was created.
        assertEquals(List.of("Test.X83"), List.of(f.getParentFile().list()));
        assertFalse(CloudCache.isCached(ctx, TestSupport.CLOUD + "Neu.X84"));
        assertTrue(CloudCache.listCachedFiles(ctx).isEmpty());
    }

    /// The cloud password is kept only encrypted in the preferences and reads back; empty clears it.
    @Test
    public void passwordIsStoredEncryptedAndReadBack() {
        ImportHelper.storeCloudPassword(ctx, "geheim-42");
        // Scans every stored preference value, whatever its key, for the plain text.
        for (Object v : PreferenceManager.getDefaultSharedPreferences(ctx).getAll().values()) {
            assertFalse(String.valueOf(v).contains("geheim-42"));
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_cloud_pass_enc", "").isEmpty());
        assertEquals("geheim-42", ImportHelper.decryptCloudPassword(ctx));
        ImportHelper.storeCloudPassword(ctx, "");
        assertEquals("", ImportHelper.decryptCloudPassword(ctx));
    }

    private ArchiveItem item() throws Exception {
        File f = TestSupport.importSample(ctx, "Test.X84", "Test.X84");
        for (Object o : ImportHelper.loadDocument(ctx, new FileRecord(f.getPath(), "Test.X84", "", false), true).items) {
            // Finds the position by short text, so the test does not depend on its index.
            if (((ArchiveItem) o).shortText.equals("Oberboden abtragen")) return (ArchiveItem) o;
        }
        throw new AssertionError("no item");
    }

    /// A position row shows arrow, number, short text, the highlighted term and prices only while shown.
    @Test
    public void positionRowShowsNumberTextHighlightAndPrices() throws Exception {
        ArchiveItem item = item();
        FrameLayout parent = new FrameLayout(ctx);
        // Boolean.TRUE selects the ▶ arrow, and the query " boden " is highlighted without its
        // spaces inside "Oberboden".
        View row = CloudCache.bindPositionView(null, ctx, parent, item, " boden ", Boolean.TRUE);
        TextView title = row.findViewById(R.id.file_title);
        TextView sub = row.findViewById(R.id.file_subtitle);
        assertEquals("\u25b6 01.0010 Oberboden abtragen", title.getText().toString());
        assertFalse(item.unitPrice.isEmpty());
        // With prices shown, the subtitle joins quantity, unit price and total with middle dots.
        assertEquals(item.quantity + " \u00b7 " + item.unitPrice + " \u00b7 " + item.totalPrice, sub.getText().toString());
        Spanned t = (Spanned) title.getText();
        BackgroundColorSpan[] marks = t.getSpans(0, t.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("boden", t.subSequence(t.getSpanStart(marks[0]), t.getSpanEnd(marks[0])).toString());

        // apply updates the in-memory preferences at once, so the next bind already sees prices
        // off.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_show_prices", false).apply();
        // Rebinding the same row with Boolean.FALSE gives ▼, and a null query removes the earlier
        // highlight.
        CloudCache.bindPositionView(row, ctx, parent, item, null, Boolean.FALSE);
        assertEquals("\u25bc 01.0010 Oberboden abtragen", title.getText().toString());
        assertEquals(item.quantity, sub.getText().toString());
        assertEquals(0, ((Spanned) title.getText()).getSpans(0, title.length(), BackgroundColorSpan.class).length);
        // A null expand state drops the arrow altogether.
        CloudCache.bindPositionView(row, ctx, parent, item, null, null);
        assertEquals("01.0010 Oberboden abtragen", title.getText().toString());
    }

    /// The detail pane gets the position header and its long text, and the hint goes away.
    @Test
    public void detailShowsLongTextAndHidesTheHint() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout pane = new LinearLayout(a);
        TextView hint = new TextView(a);
        hint.setId(R.id.detail_hint);
        TextView text = new TextView(a);
        text.setId(R.id.detail_text);
        pane.addView(hint);
        pane.addView(text);
        // The last argument is the term to highlight in the long text.
        CloudCache.showDetail(a, pane, null, item(), "seitlich");
        assertEquals(View.GONE, hint.getVisibility());
        Spanned body = (Spanned) text.getText();
        assertTrue(body.toString(), body.toString().startsWith("01.0010 Oberboden abtragen\n1.250,000 m2 \u00b7 "));
        // The long text shows &, < and > as plain characters.
        assertTrue(body.toString().contains("Oberboden abtragen, seitlich lagern & Größe <1m>."));
        BackgroundColorSpan[] marks = body.getSpans(0, body.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("seitlich", body.subSequence(body.getSpanStart(marks[0]), body.getSpanEnd(marks[0])).toString());
    }
}

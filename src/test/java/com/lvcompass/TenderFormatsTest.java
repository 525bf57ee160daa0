/*
 * Checks how imported tender files are listed and read: files are written into the import folder,
 * found again through the same scan the project list uses, and loaded into LoadedDocument items
 * that are compared as formatted rows. The tests cover pairing a specification file with a price
 * file by same stem, BoQ ID or best match, reading tables only when enabled, and the errors for
 * missing prices, broken files and unknown formats. The last test checks the FileExtensions rules
 * for extensions, prices, numbers and item matching directly.
 */
package com.lvcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.ItemList;
import app.dorrilio.ui.LoadedDocument;
import app.dorrilio.ui.SearchUtils;
import de.braridex.dorrilio.PositionsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tender.ArchiveItem;
import tender.FileExtensions;

@RunWith(RobolectricTestRunner.class)
public class TenderFormatsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /// The record of an import as the project scan builds it (SearchUtils.collectResults + buildMatches).
    static FileRecord record(Context ctx, String fileName) {
        // Runs the scan over the import folder and returns the record with the given file name, or
        // null when the scan does not list it, as for a CSV while tables are off; the record also
        // carries the chosen price file in coverName.
        ArrayList hits = new ArrayList();
        SearchUtils.collectResults(ctx, hits, new ItemList());
        for (Object o : SearchUtils.buildMatches(hits)) if (((FileRecord) o).fileName.equals(fileName)) return (FileRecord) o;
        return null;
    }

    /**
     * Writes the text as UTF-8 into the import folder, replacing any file of the same name, and
     * returns the file so that a test can compare its path.
     */
    static File write(Context ctx, String name, String text) throws Exception {
        return Files.write(new File(ImportHelper.getImportDir(ctx), name).toPath(), text.getBytes("UTF-8")).toFile();
    }

    /**
     * One row per item with type, number, short text, quantity, unit price and total, so that one
     * assertion checks a whole document, empty price fields included.
     */
    private static List<String> lines(LoadedDocument doc) {
        List<String> out = new ArrayList<>();
        for (Object o : doc.items) {
            ArchiveItem a = (ArchiveItem) o;
            out.add(a.type + " " + a.number + " " + a.shortText + " | " + a.quantity + " | " + a.unitPrice + " | " + a.totalPrice);
        }
        return out;
    }

    /**
     * Long text of the first item with that number, or null if there is none.
     */
    private static String longText(LoadedDocument doc, String number) {
        for (Object o : doc.items) if (((ArchiveItem) o).number.equals(number)) return ((ArchiveItem) o).longText;
        return null;
    }

    private LoadedDocument load(String fileName) throws Exception {
        // Goes through record(), so the file must be listed by the scan or the record passed on is
        // null.
        return ImportHelper.loadDocument(ctx, record(ctx, fileName), true);
    }

    /// X83 takes the prices of the X84 with its BoQ ID over a fuller one; a D83 without a same-stem file takes the best match.
    @Test
    public void x83PricedByBoqIdAndD83ByBestMatch() throws Exception {
        String x84 = new String(TestSupport.sample("Test.X84"), "UTF-8");
        // Preise.X84 keeps the sample's BoQ ID but drops the 99.90 unit price and 299.70 total of
        // the last position; Alt.X84 has another ID and 7.00 instead of 4.50, and keeps all its
        // prices, which makes it the fuller file.
        TestSupport.importSample(ctx, "Test.X83", "Bau.X83");
        write(ctx, "Preise.X84", x84.replace("<UP>99.90</UP><IT>299.70</IT>", ""));
        File alt = write(ctx, "Alt.X84", x84.replace("BOQ-1", "BOQ-2").replace("<UP>4.50</UP>", "<UP>7.00</UP>"));
        TestSupport.importSample(ctx, "Test.D83", "Rohbau.D83");

        // The X83 is priced from Preise.X84 because the BoQ ID matches, so its last position stays
        // unpriced even though Alt.X84 has a price for it.
        LoadedDocument x83 = load("Bau.X83");
        assertEquals(Arrays.asList(
                "11 01 Erdarbeiten |  |  | ",
                "20 PNr_1  |  |  | ",
                "21 01.0010 Oberboden abtragen | 1.250,000 m2 | 4,50€ | 5.625,00€",
                "11 01.02 Aushub |  |  | ",
                "21 01.02.0010 Baugrube ausheben | 12,500 m3 | 1.234,56€ | 15.432,00€",
                "11 02 Mauerarbeiten |  |  | ",
                "21 02.0010 Sturz einbauen | 3,000 Stck |  | "), lines(x83));
        assertNull(x83.errorMessage);
        // The long text keeps its XML markup, with entities escaped again.
        assertTrue(longText(x83, "01.0010"), longText(x83, "01.0010").contains("<p>Oberboden abtragen, <span>seitlich</span> lagern &amp; Größe &lt;1m&gt;.</p>"));

        // Rohbau.D83 has no Rohbau.D84, so the best match Alt.X84 prices it: the unit price
        // becomes 7,00 while the total stays 5.625,00, so totals are copied from the price file,
        // not recomputed (1.250 × 7,00 would give 8.750,00).
        FileRecord d83 = record(ctx, "Rohbau.D83");
        LoadedDocument doc = ImportHelper.loadDocument(ctx, d83, true);
        assertEquals("21 01.0010 Oberboden abtragen | 1.250,000 m2 | 7,00€ | 5.625,00€", lines(doc).get(2));
        assertEquals("21 02.0010 Sturz einbauen | 3,000 Stck | 99,90€ | 299,70€", lines(doc).get(6));
        // coverName records which price file was chosen.
        assertEquals(alt.getAbsolutePath(), d83.coverName);
    }

    /// D83 with its D84 and P83 with its P84 (same stem): texts, nested numbers, quantities and prices.
    @Test
    public void gaeb90AndGaeb2000ReadWithTheirPriceFiles() throws Exception {
        // Each sample keeps its own name, so D83 pairs with D84 and P83 with P84 by stem.
        for (String n : new String[] {"Test.D83", "Test.D84", "Test.P83", "Test.P84"}) TestSupport.importSample(ctx, n, n);
        List<String> expected = Arrays.asList(
                "11 01 Erdarbeiten |  |  | ",
                "20 PNr_1 Vorbemerkung Erdarbeiten |  |  | ",
                "21 01.0010 Oberboden abtragen | 1.250,000 m2 | 4,50€ | 5.625,00€",
                "11 01.02 Aushub |  |  | ",
                "21 01.02.0010 Baugrube ausheben | 12,500 m3 | 1.234,56€ | 15.432,00€",
                "11 02 Mauerarbeiten |  |  | ",
                "21 02.0010 Sturz einbauen | 3,000 Stck | 99,90€ | 299,70€");
        LoadedDocument d83 = load("Test.D83");
        assertEquals(expected, lines(d83));
        // Line breaks of the long text become br tags, and special characters are escaped.
        assertEquals("Oberboden abtragen, seitlich lagern.<br>Dicke bis 30 cm, Größe &lt;1m&gt;.", longText(d83, "01.0010"));
        assertEquals("Boden ist Klasse 3-5 &amp; &quot;bindig&quot;.", longText(d83, "PNr_1"));
        LoadedDocument p83 = load("Test.P83");
        assertEquals(expected, lines(p83));
        assertEquals("Oberboden abtragen, seitlich lagern.<br>Dicke bis 30 cm, Größe &lt;1m&gt;.", longText(p83, "01.0010"));
        // The P83 record names its same-stem P84 as its price file.
        assertTrue(record(ctx, "Test.P83").coverName.endsWith("/Test.P84"));
    }

    /// ONLV, CSV and XLSX carry their own prices; CSV and XLSX are listed only with "include tables" on.
    @Test
    public void onlvCsvAndXlsxCarryTheirPrices() throws Exception {
        for (String n : new String[] {"Test.onlv", "Test.csv", "Test.xlsx"}) TestSupport.importSample(ctx, n, n);
        // Tables are left out of the scan until pref_include_tables is on.
        assertNull(record(ctx, "Test.csv"));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_include_tables", true).apply();

        LoadedDocument onlv = load("Test.onlv");
        assertEquals(Arrays.asList("11 01 Erdarbeiten |  |  | ",
                "21 01.0010 Oberboden abtragen | 1.250,000 m2 | 4,50€ | 5.625,00€"), lines(onlv));
        assertEquals("<p>Oberboden abtragen &amp; lagern.</p>", longText(onlv, "01.0010"));
        // CSV fields keep a quoted semicolon and quotes, and prices stay as written in the file,
        // with or without a currency sign, rather than being reformatted.
        assertEquals(Arrays.asList("21 01.0010 Oberboden; \"Größe\" abtragen | 1.250,000 m2 | 4,50 | 5.625,00",
                "21 01.02.0010 Baugrube ausheben | 12,500 m3 | 1.234,56 € | 15.432,00"), lines(load("Test.csv")));
        // An empty XLSX price cell gives an empty unit price.
        assertEquals(Arrays.asList("21 01.0010 Oberboden abtragen | 1.250,000 m2 | 4,50 | 5.625,00",
                "21 01.02.0010 Baugrube ausheben | 12,500 m3 |  | 15.432,00"), lines(load("Test.xlsx")));
    }

    /// An LV with no price file gets the missing-prices message; a broken file closes the positions with the read error.
    @Test
    public void missingPricesAndBrokenFiles() throws Exception {
        // Solo.P83 has no same-stem P84, so it loads with empty prices and the missing-prices
        // message.
        TestSupport.importSample(ctx, "Test.P83", "Solo.P83");
        LoadedDocument solo = load("Solo.P83");
        assertEquals("Keine Preise gefunden", solo.errorMessage);
        assertEquals("21 01.0010 Oberboden abtragen | 1.250,000 m2 |  | ", lines(solo).get(2));

        // Truncated GAEB XML that cannot be parsed.
        write(ctx, "Kaputt.X83", "<GAEB><Award><BoQ ID=\"X\">");
        // Opening it in the positions screen shows the read error as a toast and finishes the
        // activity.
        PositionsActivity positions = Robolectric.buildActivity(PositionsActivity.class,
                new Intent(ctx, PositionsActivity.class).putExtra("file", record(ctx, "Kaputt.X83"))).create().start().postCreate(null).get();
        TestSupport.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Fehler beim Lesen: Ungültige GAEB-XML-Datei"));
        assertTrue(positions.isFinishing());
        // A text file has no tender format, so loadDocument throws an IOException naming the file.
        FileRecord text = new FileRecord(write(ctx, "Notiz.txt", "x").getAbsolutePath(), "Notiz.txt", "Importiert", false);
        assertEquals("Unbekanntes Dateiformat: Notiz.txt",
                assertThrows(java.io.IOException.class, () -> ImportHelper.loadDocument(ctx, text, true)).getMessage());
    }

    /// Rules the local samples do not reach: cloud hrefs, ONLB, signed and grouped prices, number keys, empty price lists.
    @Test
    public void fileNameNumberAndMatchRules() {
        // Only the last path segment counts, decoded and lower-cased; a dot in a folder name
        // yields no extension.
        assertEquals("x83", FileExtensions.normalizedExtension("/dav/LV.2024/Bau%20A.X83"));
        assertEquals("", FileExtensions.normalizedExtension("/dav/v1.2/README"));
        // extensionOf reports an ONLB file as onlv.
        assertEquals("onlv", FileExtensions.extensionOf("/dav/Projekt/LV.ONLB"));

        // Formatting with a currency and parsing again gives back -1234.5, sign included.
        assertEquals(-1234.5, FileExtensions.parsePrice(FileExtensions.formatPrice("-1234.5", "CHF")), 0);
        // Dots group thousands, the comma is the decimal sign and the currency sign is ignored.
        assertEquals(1234567.89, FileExtensions.parsePrice("1.234.567,89 €"), 0);
        // A value that is not numeric is trimmed and returned as it is.
        assertEquals("psch", FileExtensions.formatNumber(" psch ", 3));

        ArchiveItem item = new ArchiveItem(), entry = new ArchiveItem(), other = new ArchiveItem();
        item.type = "21";
        item.number = "01.02.0010";
        entry.number = "1.2.10";
        other.number = "01.02.001";
        // Numbers match by numeric segments, so leading zeros do not count: 01.02.0010 matches
        // 1.2.10, but 01.02.001 reads as 1.2.1 and does not; two items without numbers never
        // match.
        assertTrue(FileExtensions.matchesItem(item, entry));
        assertFalse(FileExtensions.matchesItem(item, other) || FileExtensions.matchesItem(new ArchiveItem(), new ArchiveItem()));
        ArrayList items = new ArrayList(List.of(item));
        // appendItems returns how many items it updated: zero for a null list and zero for a match
        // that carries no price.
        assertEquals(0, FileExtensions.appendItems(items, null) + FileExtensions.appendItems(items, List.of(entry)));
        entry.totalPrice = "15,00€";
        // Once the entry has a total, the non-matching other is passed over and the match copies
        // its total into item, giving a count of one.
        assertEquals(1, FileExtensions.appendItems(items, List.of(other, entry)));
        assertEquals("15,00€", item.totalPrice);
    }
}

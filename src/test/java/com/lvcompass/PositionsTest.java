/*
 * Drives the position list, the long-text screen and the search across projects through
 * Robolectric on sample tender files that TestSupport imports. Activities are built by hand and
 * given the file, position number or query as Intent extras. After each step that starts
 * background work, the tests call TestSupport.settle before they assert. Rows are read back by
 * rendering every adapter position, so the assertions see the exact text on screen, including
 * markers, grouping and price formatting.
 */
package com.lvcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.FilterableAdapter;
import de.braridex.dorrilio.LongTextActivity;
import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;
import de.braridex.dorrilio.SearchResultsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
    /**
     * The application context that Robolectric provides; imports, shared preferences and new
     * Intents all use it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs the lifecycle only through create, start and postCreate, with no resume. The caller's
     * Intent becomes the activity's getIntent, so extras such as "file" reach onCreate.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).create().start().postCreate(null).get();
    }

    /**
     * Calls TestSupport.settle before returning, so the first assertion on the rows runs after
     * whatever the activity started on open.
     */
    private PositionsActivity positions(FileRecord file) throws Exception {
        PositionsActivity a = open(PositionsActivity.class, new Intent(ctx, PositionsActivity.class).putExtra("file", file));
        TestSupport.settle();
        return a;
    }

    /// The rows on screen, "title | subtitle".
    private static List<String> rows(Activity a, FilterableAdapter adapter) {
        // Each position is rendered with getView using a null convertView and the list as parent.
        // Title and subtitle are joined with " | ", so a group row whose subtitle is empty ends in
        // " | ".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, a.findViewById(R.id.list));
            out.add(((TextView) v.findViewById(R.id.file_title)).getText() + " | " + ((TextView) v.findViewById(R.id.file_subtitle)).getText());
        }
        return out;
    }

    private static void tap(Activity a, int row) {
        // Clicks through the ListView shadow, so the activity's own item-click listener handles
        // the row.
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(row);
    }

    /// Groups collapse and expand, filter, prices shown or hidden, price sorts, an item opens its long text.
    @Test
    public void positionsListGroupsFilterPricesSortAndOpenLongText() throws Exception {
        TestSupport.importSample(ctx, "Test.X83", "Test.X83");
        // Writes the X84 sample next to the X83 import, with that element pair cut out of the
        // text.
        TenderFormatsTest.write(ctx, "Test.X84", new String(TestSupport.sample("Test.X84"), "UTF-8").replace("<UP>1234.56</UP><IT>15432.00</IT>", ""));
        FileRecord file = TenderFormatsTest.record(ctx, "Test.X83");
        PositionsActivity a = positions(file);
        // When collapsed, only the top-level groups show, with a row between them whose title and
        // subtitle are both empty.
        assertEquals(Arrays.asList("\u25b6 01 Erdarbeiten | ", " | ", "\u25b6 02 Mauerarbeiten | "), rows(a, a.positionAdapter));
        tap(a, 0);
        // After one tap, group 01 opens one level: its item shows quantity, unit price and total
        // in German number format (1250 × 4,50 = 5.625,00). Subgroup 01.02 stays collapsed.
        assertEquals(Arrays.asList("\u25bc 01 Erdarbeiten | ", " | ", "01.0010 Oberboden abtragen | 1.250,000 m2 \u00b7 4,50€ \u00b7 5.625,00€",
                "\u25b6 01.02 Aushub | ", "\u25b6 02 Mauerarbeiten | "), rows(a, a.positionAdapter));
        // The open group is stored under a key made from the file title, so each file keeps its
        // own expanded set.
        assertEquals(Set.of("01"), ctx.getSharedPreferences("dorrilio_state", 0).getStringSet("expanded_groups:" + file.title, null));
        tap(a, 0);
        assertEquals(3, a.positionAdapter.getCount());
        shadowOf(a).clickMenuItem(R.id.action_expand_all);
        // Expand-all opens nested groups too. An item without a price (01.02.0010) shows only its
        // quantity; 3 × 99,90 gives 299,70.
        assertEquals(Arrays.asList("\u25bc 01 Erdarbeiten | ", " | ", "01.0010 Oberboden abtragen | 1.250,000 m2 \u00b7 4,50€ \u00b7 5.625,00€",
                "\u25bc 01.02 Aushub | ", "01.02.0010 Baugrube ausheben | 12,500 m3", "\u25bc 02 Mauerarbeiten | ",
                "02.0010 Sturz einbauen | 3,000 Stck \u00b7 99,90€ \u00b7 299,70€"), rows(a, a.positionAdapter));

        // In each sorted view only the three items remain, so the first word of every row is a
        // position number. The unpriced 01.02.0010 comes last in both directions. By total (GP),
        // 5.625,00 beats 299,70; by unit price (EP), 99,90 beats 4,50, which reverses the order.
        int[] sorts = {R.id.sort_gp_high, R.id.sort_gp_low, R.id.sort_ep_high, R.id.sort_ep_low};
        String[] orders = {"01.0010 02.0010 01.02.0010", "02.0010 01.0010 01.02.0010", "02.0010 01.0010 01.02.0010", "01.0010 02.0010 01.02.0010"};
        for (int i = 0; i < sorts.length; i++) {
            shadowOf(a).clickMenuItem(sorts[i]);
            List<String> numbers = new ArrayList<>();
            for (String row : rows(a, a.positionAdapter)) numbers.add(row.split(" ")[0]);
            assertEquals(orders[i], String.join(" ", numbers));
        }
        shadowOf(a).clickMenuItem(R.id.action_show_prices);
        // After the toggle the list has seven rows again with the item at index 2, and its
        // subtitle keeps only the quantity.
        assertEquals("01.0010 Oberboden abtragen | 1.250,000 m2", rows(a, a.positionAdapter).get(2));
        assertEquals(7, a.positionAdapter.getCount());

        shadowOf(a).clickMenuItem(R.id.action_search);
        ((EditText) a.findViewById(R.id.search_box)).setText("Oberboden");
        // The search term leaves only the matching item, with no group header rows around it.
        assertEquals(Arrays.asList("01.0010 Oberboden abtragen | 1.250,000 m2"), rows(a, a.positionAdapter));
        tap(a, 0);
        // The tapped item passes its raw number and the current search term on to
        // LongTextActivity.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(LongTextActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("01.0010", detail.getStringExtra("positionNumberRaw"));
        assertEquals("Oberboden", detail.getStringExtra("textToHighlight"));
        LongTextActivity text = open(LongTextActivity.class, detail);
        // The detail text is title, quantity, a blank line and then the long text. The ampersand
        // and angle brackets come through as plain characters; trim drops the whitespace around
        // the text.
        assertEquals("01.0010 Oberboden abtragen\n1.250,000 m2\n\nOberboden abtragen, seitlich lagern & Größe <1m>.",
                ((TextView) text.findViewById(R.id.detail_text)).getText().toString().trim());
    }

    /// The long text is read in the background with the term marked; a position gone or without long text says "no long text".
    @Test
    public void longTextLoadsInBackgroundMarkedOrSaysNoLongText() throws Exception {
        for (String n : new String[] {"Test.D83", "Test.D84"}) TestSupport.importSample(ctx, n, n);
        FileRecord file = TenderFormatsTest.record(ctx, "Test.D83");
        Intent intent = new Intent(ctx, LongTextActivity.class).putExtra("file", file)
                .putExtra("positionNumberRaw", "01.0010").putExtra("textToHighlight", " BODEN ");
        LongTextActivity text = open(LongTextActivity.class, intent);
        // The busy dialog is already showing right after the activity opens, and it is gone only
        // after settle, which shows that the text is loaded off the first pass.
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        TestSupport.settle();
        assertFalse(busy.isShowing());
        Spanned shown = (Spanned) ((TextView) text.findViewById(R.id.detail_text)).getText();
        assertTrue(shown.toString(), shown.toString().contains("Oberboden abtragen, seitlich lagern.\nDicke bis 30 cm, Größe <1m>."));
        List<String> marked = new ArrayList<>();
        for (BackgroundColorSpan span : shown.getSpans(0, shown.length(), BackgroundColorSpan.class))
            marked.add(shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
        // Two spans mark "boden", each covering the letters as they appear in the shown text, not
        // the term as it was typed.
        assertEquals(Arrays.asList("boden", "boden"), marked);

        // A position number that does not exist makes the activity toast and finish instead of
        // showing an empty text.
        LongTextActivity gone = open(LongTextActivity.class, new Intent(intent).putExtra("positionNumberRaw", "09.9999"));
        assertEquals("Kein Langtext vorhanden", ShadowToast.getTextOfLatestToast());
        assertTrue(gone.isFinishing());
        // Clears the toast record, so the check after the row tap cannot pass on the earlier
        // toast.
        ShadowToast.reset();
        PositionsActivity a = positions(file);
        shadowOf(a).clickMenuItem(R.id.action_expand_all);
        // Row 6 of the fully expanded list is an item without long text; tapping it gives the same
        // toast and starts no activity.
        tap(a, 6);
        assertEquals("Kein Langtext vorhanden", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /// The header row searches every visible project (cloud files not stored are skipped), hits by file, a hit opens with the query; cancel stops.
    @Test
    public void searchAllProjectsListsHitsAndOpensOneWithTheQuery() throws Exception {
        for (String n : new String[] {"Test.X83", "Test.X84", "Test.D83"}) TestSupport.importSample(ctx, n, n);
        ctx.getSharedPreferences("dorrilio_state", 0).edit().putStringSet("hidden", Set.of("l:Test-LV")).apply();
        // A name that is new on every run, so earlier runs on the WebDAV server cannot collide
        // with this folder.
        String folder = "PositionsTest-" + System.nanoTime();
        // WebDAV MKCOL and PUT both answer 201 Created. The uploaded file is listed by the refresh
        // but never stored offline.
        assertEquals(201, TestSupport.dav("MKCOL", folder + "/", null));
        assertEquals(201, TestSupport.dav("PUT", folder + "/Cloud.X83", TestSupport.sample("Test.X83")));
        TestSupport.useCloud(ctx, folder);
        MainActivity main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestSupport.settle();
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.findViewById(R.id.search_box)).setText("sturz ");
        // While the box holds text, row 0 is the "search all projects" header row; tapping it
        // starts the search behind a progress dialog.
        tap(main, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SearchResultsActivity results = open(SearchResultsActivity.class, shadowOf(main).getNextStartedActivity());
        // Three documents are searched and each has one hit. The cloud file is not counted here;
        // it is reported by the toast instead.
        assertEquals("3 Treffer in 3 Dateien, 3 Dokumente durchsucht", results.getSupportActionBar().getSubtitle());
        assertEquals("1 Cloud-Datei ist nicht offline gespeichert und wurde übersprungen.", ShadowToast.getTextOfLatestToast());
        FilterableAdapter adapter = (FilterableAdapter) ((ListView) results.findViewById(R.id.list)).getAdapter();
        // Results come grouped per file: a header row with project, hit count and file name, then
        // the hit rows. Hit rows show the quantity but no prices.
        assertEquals(Arrays.asList("Importiert | 1 Treffer \u00b7 Test.D83", "02.0010 Sturz einbauen | 3,000 Stck",
                "Importiert | 1 Treffer \u00b7 Test.X83", "02.0010 Sturz einbauen | 3,000 Stck",
                "Importiert | 1 Treffer \u00b7 Test.X84", "02.0010 Sturz einbauen | 3,000 Stck"), rows(results, adapter));
        tap(results, 1);
        Intent hit = shadowOf(results).getNextStartedActivity();
        // The trailing space typed in the box is gone from the query passed to the positions
        // screen.
        assertEquals("sturz", hit.getStringExtra("search"));
        PositionsActivity opened = open(PositionsActivity.class, hit);
        TestSupport.settle();
        assertEquals("sturz", opened.searchBox.getText().toString());
        // The opened screen starts with the query in its box, already filtered to the hit, and it
        // shows prices, unlike the results list.
        assertEquals(Arrays.asList("02.0010 Sturz einbauen | 3,000 Stck \u00b7 99,90€ \u00b7 299,70€"), rows(opened, opened.positionAdapter));

        // Before the second search, a task that waits on this latch is put on AsyncUtils.executor.
        // The latch is released only after Cancel has been clicked and the main looper has run, so
        // the cancel happens before that task ends.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncUtils.executor.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        tap(main, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        TestSupport.settle();
        // A cancelled search still opens a results screen; it toasts the cancel and shows its
        // empty view.
        SearchResultsActivity stopped = open(SearchResultsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Suche abgebrochen", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.empty).getVisibility());
        TestSupport.dav("DELETE", folder + "/", null);
    }
}

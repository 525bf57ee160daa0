/*
 * Tests the project list of MainActivity with Robolectric: grouping of imported, folder and cloud
 * projects, the saved list, search filtering, expanding groups, hiding, importing, renaming,
 * removing and opening. A fake documents provider, Folder, stands in for the chosen document
 * folder. Its tree URI is stored in the default preferences, where the refresh reads it. Small
 * helpers drive the list and the latest AlertDialog: long press, pick an item, press a button,
 * type a name. Each helper calls TestSupport.settle after the action. State is checked through the
 * "dorrilio_state" and "import_projects" preference files and through the files in the import
 * folder.
 */
package com.lvcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.ProjectStorage;
import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
    /**
     * The authority that Folder is registered under, and the one used to build the stored tree
     * URI, so the app's queries reach Folder.
     */
    private static final String DOCS = "com.android.externalstorage.documents";

    /**
     * Serves a fixed tree: "primary:LV" holds Schule.X83 and the subfolder Alt, and Alt holds
     * Halle.D83. Any other document id throws SecurityException, which is how the lost-folder case
     * arises. Rows are filled in a fixed order (id, display name, MIME type), so the caller must
     * ask for exactly those three columns in that order.
     */
    public static class Folder extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            String id = DocumentsContract.getDocumentId(uri);
            if (id.equals("primary:LV")) {
                c.addRow(new Object[]{"primary:LV/Schule.X83", "Schule.X83", "application/octet-stream"});
                c.addRow(new Object[]{"primary:LV/Alt", "Alt", DocumentsContract.Document.MIME_TYPE_DIR});
            } else if (id.equals("primary:LV/Alt")) {
                c.addRow(new Object[]{"primary:LV/Alt/Halle.D83", "Halle.D83", "application/octet-stream"});
            } else throw new SecurityException("permission revoked");
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers Folder and stores the tree URI of the given document id as "pref_search_folder",
     * where the next refresh scans.
     */
    private static void folder(MainActivity a, String id) {
        Robolectric.setupContentProvider(Folder.class, DOCS);
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString("pref_search_folder", DocumentsContract.buildTreeDocumentUri(DOCS, id).toString()).apply();
    }

    private static MainActivity open() throws Exception {
        // Unlike the positions tests, this adds visible(), so the toolbar and the menu items exist
        // for the clicks and visibility checks.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible().get();
        TestSupport.settle();
        return a;
    }

    private static void menu(MainActivity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        TestSupport.settle();
    }

    /**
     * Reads only the title of each rendered row, where expand markers and group names appear.
     */
    private static List<String> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.listAdapter.getCount(); i++)
            out.add(((TextView) a.listAdapter.getView(i, null, list).findViewById(R.id.file_title)).getText().toString());
        return out;
    }

    private static void tap(MainActivity a, int row) throws Exception {
        ((ListView) a.findViewById(R.id.list)).performItemClick(null, row, row);
        TestSupport.settle();
    }

    private static void longPress(MainActivity a, int row) {
        ListView list = a.findViewById(R.id.list);
        // Calls the long-click listener directly and asserts that it returns true, meaning it
        // consumed the press and opened its menu.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items() {
        List<String> out = new ArrayList<>();
        // Lists the entries of the latest dialog's list as strings, in the order shown.
        for (int i = 0; i < dialog().getListView().getCount(); i++) out.add(dialog().getListView().getItemAtPosition(i).toString());
        return out;
    }

    private static void choose(int item) throws Exception {
        dialog().getListView().performItemClick(null, item, item);
        TestSupport.settle();
    }

    private static void button(int which) throws Exception {
        dialog().getButton(which).performClick();
        TestSupport.settle();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first EditText; returns null when there is none.
     * The loop test re-checks ViewGroup at every step, so a leaf view ends the loop at once.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void name(String text) throws Exception {
        // Types into the first EditText of the dialog's window and confirms with the positive
        // button, as the rename and new-project dialogs expect.
        field(dialog().getWindow().getDecorView()).setText(text);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Writes the bytes to a file under a subfolder of the cache dir. Reusing a subfolder and name
     * overwrites the earlier file.
     */
    private static File picked(MainActivity a, String dir, String name, byte[] data) throws Exception {
        File f = new File(new File(a.getCacheDir(), dir), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Checks that the import menu opens the system picker with multiple selection, then answers it
     * with RESULT_OK. Every file goes into ClipData as a file URI: the first one creates the clip
     * with an empty label, the rest are added.
     */
    private static void pick(MainActivity a, File... files) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_import);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
        TestSupport.settle();
    }

    private static List<String> imports(MainActivity a) {
        // Sorted in natural order, so the lists compare in a fixed order. The bundled Test-LV.X86
        // is always among them until it is removed.
        List<String> names = new ArrayList<>(Arrays.asList(ImportHelper.getImportDir(a).list()));
        names.sort(null);
        return names;
    }

    private static Set<String> state(MainActivity a, String key) {
        // Returns an empty set when the key is absent, so the assertions can expect Set.of()
        // instead of null.
        return a.getSharedPreferences("dorrilio_state", 0).getStringSet(key, Set.of());
    }

    /**
     * Asserts that the last started activity is PositionsActivity and returns the FileRecord it
     * was given.
     */
    private static FileRecord opened(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PositionsActivity.class.getName(), i.getComponent().getClassName());
        return (FileRecord) i.getSerializableExtra("file");
    }

    /** Refresh lists imports and the document folder by folder under a header (folder projects: Hide only); the saved list returns without a scan. */
    @Test
    public void refreshGroupsProjectsAndSavesTheList() throws Exception {
        MainActivity a = open();
        TestSupport.importSample(a, "Test.X83", "A.X83");
        TestSupport.importSample(a, "Test.D83", "B.D83");
        File c = TestSupport.importSample(a, "Test.P83", "C.P83");
        // Assigns C.P83 to project "Nord", so it shows as its own group.
        ImportHelper.saveImportProject(a, "C.P83", "Nord");
        folder(a, "primary:LV");
        menu(a, R.id.action_refresh);
        // Two files make Importiert a collapsible group with a marker. LV and Alt each come from
        // one folder level of Folder, and single-file projects have no marker.
        assertEquals(List.of("▶ Importiert", "LV", "Alt", "Nord", "Test-LV"), rows(a));
        // The search header is item 0 of the adapter data even though it is not rendered without a
        // search term; items holds 12 entries while five rows show.
        assertSame(MainActivity.HEADER_ITEM, a.listAdapter.items.get(0));
        assertEquals(12, a.listAdapter.items.size());
        longPress(a, 1);
        // A project from the document folder offers only Hide, with no rename or remove.
        assertEquals(List.of("Projekt ausblenden"), items());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());

        TestSupport.importSample(a, "Test.X83", "D.X83");
        c.delete();
        MainActivity b = open();
        // Shows the saved list without a scan: Nord, whose only file was deleted, is dropped, and
        // the list keeps five entries.
        b.showProjects(ProjectStorage.loadProjects(b));
        assertEquals(List.of("▶ Importiert", "LV", "Alt", "Test-LV"), rows(b));
        assertEquals(5, b.projectList.size());
        // A multi-line text value must survive the save and reload unchanged.
        b.projectList.get(0).text = "v1\nv2";
        ProjectStorage.saveProjects(b, b.projectList);
        assertEquals("v1\nv2", ProjectStorage.loadProjects(b).get(0).text);
    }

    /** A lost document folder and a cloud address without https are reported after a refresh (title tap); local projects still show. */
    @Test
    public void scanErrorsAreReportedAndLocalProjectsStay() throws Exception {
        MainActivity a = open();
        // Folder throws SecurityException for this id, and the refresh turns that into a toast
        // while keeping the local Test-LV.
        folder(a, "primary:Weg");
        menu(a, R.id.action_refresh);
        assertEquals("Kein Zugriff mehr auf den Dokumentordner. Bitte in den Einstellungen neu wählen.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Test-LV"), rows(a));
        PreferenceManager.getDefaultSharedPreferences(a).edit().remove("pref_search_folder").apply();
        TestSupport.useCloud(a, "Projekte");
        // The cloud address uses http, which the refresh refuses with the https message.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pref_cloud_url", "http://localhost:8443/dav/").apply();
        Toolbar bar = a.findViewById(R.id.toolbar);
        // Clicks every TextView child of the toolbar, which includes the title, because a tap on
        // the title starts a refresh.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TextView) bar.getChildAt(i).performClick();
        TestSupport.settle();
        assertEquals("Cloud: Nur https-Adressen sind erlaubt.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Test-LV"), rows(a));
        // The failed refresh still saves the list of local projects.
        assertEquals(1, ProjectStorage.loadProjects(a).size());
    }

    /** Search opens the box in the toolbar, typing filters the rows, closing clears the filter. */
    @Test
    public void searchBoxFiltersRows() throws Exception {
        MainActivity a = open();
        TestSupport.importSample(a, "Test.X83", "A.X83");
        TestSupport.importSample(a, "Test.D83", "B.D83");
        menu(a, R.id.action_refresh);
        EditText box = a.findViewById(R.id.search_box);
        menu(a, R.id.action_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        // While the box is open, refresh is hidden and the search item stays visible, so a second
        // click can close the box.
        assertFalse(a.optionsMenu.findItem(R.id.action_refresh).isVisible());
        assertTrue(a.optionsMenu.findItem(R.id.action_search).isVisible());
        box.setText("B.D8");
        // Filtering adds the quoted header row and lists the matching file under its project. The
        // group row loses its marker while a filter is active.
        assertEquals(List.of("„B.D8“ in allen Projekten suchen", "Importiert", "B.D83"), rows(a));
        menu(a, R.id.action_search);
        assertEquals(View.GONE, box.getVisibility());
        // Closing the box also clears it, which restores the full list, the import item and the
        // title.
        assertEquals("", box.getText().toString());
        assertTrue(a.optionsMenu.findItem(R.id.action_import).isVisible());
        assertEquals("LV Viewer", a.getSupportActionBar().getTitle());
        assertEquals(List.of("▶ Importiert", "Test-LV"), rows(a));
    }

    /** A tap on a group with several files shows or hides them, remembered for the next start; not while filtering. */
    @Test
    public void tapTogglesGroupAndIsRemembered() throws Exception {
        MainActivity a = open();
        TestSupport.importSample(a, "Test.X83", "A.X83");
        TestSupport.importSample(a, "Test.D83", "B.D83");
        menu(a, R.id.action_refresh);
        tap(a, 0);
        assertEquals(List.of("▼ Importiert", "A.X83", "B.D83", "Test-LV"), rows(a));
        assertEquals(Set.of("l:Importiert"), state(a, "expanded_projects"));

        MainActivity b = open();
        b.showProjects(ProjectStorage.loadProjects(b));
        assertEquals(List.of("▼ Importiert", "A.X83", "B.D83", "Test-LV"), rows(b));
        tap(b, 0);
        assertEquals(List.of("▶ Importiert", "Test-LV"), rows(b));
        // Collapsing removes the key and leaves an empty set, not a missing one.
        assertEquals(Set.of(), state(b, "expanded_projects"));

        menu(b, R.id.action_search);
        ((EditText) b.findViewById(R.id.search_box)).setText("importiert");
        // While filtering, row 1 is the Importiert project under the header row. Tapping it
        // changes no expansion and opens nothing.
        tap(b, 1);
        assertEquals(Set.of(), state(b, "expanded_projects"));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    /** The Hidden dialog and long-press Hide take projects off the list; no projects, all hidden and unhide. */
    @Test
    public void hideProjects() throws Exception {
        MainActivity a = open();
        menu(a, R.id.action_hidden);
        // With nothing scanned yet, the Hidden menu only toasts and opens no dialog.
        assertEquals("Noch keine Projekte vorhanden", ShadowToast.getTextOfLatestToast());
        TestSupport.importSample(a, "Test.X83", "A.X83");
        menu(a, R.id.action_refresh);

        menu(a, R.id.action_hidden);
        assertEquals(List.of("Importiert", "Test-LV"), items());
        // In the dialog, ticked entries are the shown projects: unticking Test-LV and confirming
        // adds it to "hidden".
        assertTrue(dialog().getListView().isItemChecked(1));
        choose(1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Set.of("l:Test-LV"), state(a, "hidden"));
        assertEquals(List.of("Importiert"), rows(a));

        longPress(a, 0);
        // Importiert now holds a single file, so its menu has "Import entfernen" together with
        // Rename and Hide.
        assertEquals(List.of("Umbenennen", "Import entfernen", "Projekt ausblenden"), items());
        choose(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("„Importiert“ ausgeblendet"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        // When every project is hidden, the list is made INVISIBLE rather than GONE, and the empty
        // view shows its own header text.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.list).getVisibility());
        assertEquals("Alle Projekte ausgeblendet", ((TextView) a.findViewById(R.id.empty_header)).getText().toString());

        menu(a, R.id.action_hidden);
        // Ticking Importiert again and confirming shows it again, while Test-LV stays hidden.
        choose(0);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Set.of("l:Test-LV"), state(a, "hidden"));
        assertEquals(List.of("Importiert"), rows(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.list).getVisibility());
    }

    /** Import copies the picked files into the import folder, a new project takes them, the list is scanned again. */
    @Test
    public void importAssignsPickedFilesToANewProject() throws Exception {
        MainActivity a = open();
        pick(a, picked(a, "pick", "LV.X83", TestSupport.sample("Test.X83")), picked(a, "pick", "LV.X84", TestSupport.sample("Test.X84")));
        assertEquals("2 Datei(en) importiert", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("LV.X83", "LV.X84", "Test-LV.X86"), imports(a));
        // After the copy, a dialog asks which project gets the files: the existing Test-LV, a new
        // project, or Importiert.
        assertEquals(List.of("Test-LV", "Neues Projekt …", "Importiert"), items());
        choose(1);
        name("Nord");
        assertEquals(List.of("▶ Nord", "Test-LV"), rows(a));
        // The new project is stored per file name in "import_projects".
        assertEquals("Nord", a.getSharedPreferences("import_projects", 0).getString("LV.X83", ""));
    }

    /** Unknown formats are refused, a changed file with the same name is numbered, a blank project name imports into the imported folder. */
    @Test
    public void importRefusesUnknownFormatsAndNumbersSameNames() throws Exception {
        MainActivity a = open();
        pick(a, picked(a, "1", "notes.txt", "Notizen".getBytes()));
        assertEquals("Unbekanntes Dateiformat: notes.txt", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Test-LV.X86"), imports(a));
        // An unknown extension is refused with a toast before anything is copied, so no project
        // dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        pick(a, picked(a, "2", "LV.X83", TestSupport.sample("Test.X83")));
        choose(2);
        assertEquals(List.of("Importiert", "Test-LV"), rows(a));
        // Same name with different content (one extra newline): the copy is numbered "LV (2).X83"
        // instead of replacing LV.X83.
        pick(a, picked(a, "3", "LV.X83", (new String(TestSupport.sample("Test.X83"), "UTF-8") + "\n").getBytes("UTF-8")));
        assertEquals(List.of("LV (2).X83", "LV.X83", "Test-LV.X86"), imports(a));
        choose(1);
        // A blank name after "Neues Projekt …" puts the files in Importiert, which now has two
        // files and gets a marker.
        name("  ");
        assertEquals(List.of("▶ Importiert", "Test-LV"), rows(a));
        pick(a, picked(a, "2", "LV.X83", TestSupport.sample("Test.X83")));
        // Picking the same content again under the same name adds no copy.
        assertEquals(List.of("LV (2).X83", "LV.X83", "Test-LV.X86"), imports(a));
    }

    /** Long-press a local project to rename it, then remove it after a confirmation; its files are deleted. */
    @Test
    public void renameAndRemoveImportedProject() throws Exception {
        MainActivity a = open();
        File x = TestSupport.importSample(a, "Test.X83", "A.X83");
        File d = TestSupport.importSample(a, "Test.D83", "B.D83");
        menu(a, R.id.action_refresh);
        longPress(a, 0);
        assertEquals(List.of("Umbenennen", "Projekt entfernen", "Projekt ausblenden"), items());
        choose(0);
        name("Süd/Ost");
        // The slash in the new name is replaced by a space.
        assertEquals(List.of("▶ Süd Ost", "Test-LV"), rows(a));

        longPress(a, 0);
        choose(1);
        // A project of several files is removed only after a confirmation that names the file
        // count; Cancel keeps the files.
        assertEquals("Projekt mit 2 Dateien entfernen?", message());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(x.exists());
        longPress(a, 0);
        choose(1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(x.exists());
        // Confirming deletes every file of the project from the import folder.
        assertFalse(d.exists());
        assertEquals(List.of("Test-LV"), rows(a));
    }

    /** A single imported file is renamed or removed from its own menu, without confirmation; the empty text follows. */
    @Test
    public void singleImportsRenamedAndRemovedWithoutConfirmation() throws Exception {
        MainActivity a = open();
        TestSupport.importSample(a, "Test.X83", "A.X83");
        File d = TestSupport.importSample(a, "Test.D83", "B.D83");
        menu(a, R.id.action_refresh);
        tap(a, 0);
        // Row 1 of the expanded group is the file A.X83; a file row offers only Rename and "Import
        // entfernen".
        longPress(a, 1);
        assertEquals(List.of("Umbenennen", "Import entfernen"), items());
        choose(0);
        name("Nord");
        // Renaming the file row moves the file out of Importiert into its own project "Nord".
        assertEquals(List.of("Importiert", "B.D83", "Nord", "Test-LV"), rows(a));

        longPress(a, 1);
        choose(1);
        // Removing a single import deletes the file at once, with no confirmation dialog.
        assertFalse(d.exists());
        assertEquals(List.of("Nord", "Test-LV"), rows(a));
        // Row 1 is now Test-LV, itself an imported file, so it can be removed as well; then Nord
        // at row 0 goes.
        longPress(a, 1);
        choose(1);
        longPress(a, 0);
        choose(1);
        assertEquals(List.of(), imports(a));
        // With no imports left, the empty header text differs from the all-hidden case.
        assertEquals("Keine Projekte gefunden", ((TextView) a.findViewById(R.id.empty_header)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
    }

    /** A tap opens a one-file project or a file row in PositionsActivity; with the setting the last one reopens on start. */
    @Test
    public void tapOpensProjectAndLastProjectReopens() throws Exception {
        MainActivity a = open();
        TestSupport.importSample(a, "Test.X83", "A.X83");
        TestSupport.importSample(a, "Test.D83", "B.D83");
        menu(a, R.id.action_refresh);
        // A one-file project opens its file directly on tap.
        tap(a, 1);
        assertEquals("Test-LV.X86", opened(a).fileName);
        tap(a, 0);
        tap(a, 2);
        // Row 2 after expanding is B.D83, and the record's title is its full path in the import
        // folder.
        assertEquals(new File(ImportHelper.getImportDir(a), "B.D83").getPath(), opened(a).title);

        // Without "pref_start_in_project", a fresh start opens nothing.
        assertNull(shadowOf(open()).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_start_in_project", true).apply();
        MainActivity b = open();
        // With the setting, a new MainActivity reopens the file opened last, B.D83.
        assertEquals("B.D83", opened(b).fileName);
    }

    /** A cloud file not stored offline asks first; Cancel opens nothing, Open only opens it, also on start. */
    @Test
    public void cloudFileNotStoredAsksBeforeOpening() throws Exception {
        MainActivity a = open();
        FileRecord f = new FileRecord(TestSupport.CLOUD + "Projekte/LV.X83", "LV.X83", "Projekte", true);
        a.openProjectOrAskDownload(f);
        // For a file that is not stored offline, a dialog asks first, with three choices: Save and
        // open, Only open, or Cancel.
        assertEquals("Die Datei ist nicht offline gespeichert. Jetzt offline speichern und öffnen?", message());
        assertEquals("Speichern und öffnen", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Nur öffnen", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        a.openProjectOrAskDownload(f);
        button(DialogInterface.BUTTON_NEUTRAL);
        // "Nur öffnen" opens the file without storing it; the record passed on keeps the same
        // title.
        assertEquals(f.title, opened(a).title);

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_start_in_project", true).apply();
        MainActivity b = open();
        // With the setting on and this cloud file opened last, a start shows the same question
        // again instead of opening the file.
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals("Nur öffnen", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}

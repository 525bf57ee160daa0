/*
 * Shows the user's projects as a list grouped by location, below a fixed header row, and lets the
 * user refresh, search, import, hide projects and open one. onResume decides on each return
 * whether a full refresh is needed: when the settings signature has changed, on the first resume
 * of a new day, or when no list is loaded and none is cached. Otherwise it shows the list stored
 * by ProjectStorage. Refresh, rescan and download run in the background through
 * AsyncUtils.postTask, each behind a busy dialog. showProjects turns a list of projects into rows
 * and keeps the full list in projectList for the Hidden dialog. Preferences under "dorrilio_state"
 * hold the date of the last refresh, the last opened project and the expanded projects.
 */
package de.braridex.dorrilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

import androidx.appcompat.app.AlertDialog;

import com.lvcompass.R;

import androidx.core.view.ViewCompat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.preference.PreferenceManager;

import androidx.activity.result.ActivityResultLauncher;

import androidx.core.splashscreen.SplashScreen;

import app.dorrilio.ui.ImportResultHandler;
import app.dorrilio.ui.MainRunnable;
import app.dorrilio.ui.ActivityClickListener;
import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.ConfirmClickListener;
import app.dorrilio.ui.DialogClickHandler;
import app.dorrilio.ui.FileDialogListener;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.FileSlot;
import app.dorrilio.ui.FlagSetter;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.ItemClickListener;
import app.dorrilio.ui.ItemLongClickListener;
import app.dorrilio.ui.LaunchTask;
import app.dorrilio.ui.LicenseManager;
import app.dorrilio.ui.ListRowAdapter;
import app.dorrilio.ui.MultiChoiceListener;
import app.dorrilio.ui.ProjectDialogListener;
import app.dorrilio.ui.ProjectEntry;
import app.dorrilio.ui.ProjectStorage;
import app.dorrilio.ui.ResultCallback;
import app.dorrilio.ui.SearchTask;
import app.dorrilio.ui.SearchTextWatcher;
import app.dorrilio.ui.TaskRunner;
import app.dorrilio.ui.ThemedActivity;
import app.dorrilio.ui.SplashDeadlineCondition;

/**
 * Listeners, tasks and callbacks are built with this activity and reach its public fields and
 * methods directly, so those fields act as shared state.
 */
public class MainActivity extends ThemedActivity {

    /** Header row placed at the top of the list. */
    public static final FileSlot HEADER_ITEM =
        new FileSlot(null, null, null);

    /**
     * Holds the full list last passed to showProjects, hidden projects included, so the Hidden
     * dialog can still offer them for unhiding.
     */
    public List<FileRecord>    projectList   = new ArrayList<>();
    /**
     * The settings signature taken at the last refresh or load. While it is empty, onResume skips
     * the signature comparison.
     */
    public String              refreshKey    = "";
    /**
     * showProjects replaces its items wholesale. onResume treats an empty item list as "nothing
     * loaded yet".
     */
    public ListRowAdapter      listAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    public Menu                optionsMenu;
    public FileRecord          activeProject;

    /** Main-thread handler for the midnight refresh. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleMidnightRefresh and removed in onPause, so it never fires while the
     * activity is paused.
     */
    public final LaunchTask scheduledRefresh = new LaunchTask(this, 1);

    /** Picks the files to import. */
    public final ActivityResultLauncher importLauncher =
        registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new ImportResultHandler(this, 0));

    /**
     * Both launchers are registered in field initializers, which run before the activity starts,
     * as the activity result API requires.
     */
    public final ActivityResultLauncher downloadLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ImportResultHandler(this, 1));

    // ── Stable project key ────────────────────────────────────────────────────

    public static String projectKey(FileRecord f) {
        // The prefix keeps a cloud and a local project with the same path apart, e.g. "c:" +
        // path versus "l:" + path. Grouping, the hidden set and the Hidden dialog all use this
        // key.
        return (f.cloud ? "c:" : "l:") + f.path;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // SplashScreen uses the platform splash on API 31 and later and its own one below that.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The splash is held only on a fresh start, not on recreation. The deadline uses the
        // uptime clock, which wall-clock changes don't move. For example, an uptime of 5000 ms
        // gives a limit of 7000 ms.
        if (savedInstanceState == null) {
            long splashLimit = SystemClock.uptimeMillis() + 2000;
            splashScreen.setKeepOnScreenCondition(new SplashDeadlineCondition(splashLimit));
        }

        // The splash screen is installed before super.onCreate, as the splash library expects.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getSupportActionBar().setTitle(R.string.app_name);

        // Tapping the toolbar title refreshes the project list
        for (int i = 0; i < ((Toolbar)findViewById(R.id.toolbar)).getChildCount(); i++) {
            // EditText extends TextView, so it is excluded explicitly. Only plain text children,
            // such as the title, get the refresh click.
            View tv = ((Toolbar)findViewById(R.id.toolbar)).getChildAt(i);
            if (tv instanceof TextView && !(tv instanceof EditText)) {
                tv.setOnClickListener(new ActivityClickListener(this, 2));
                // Screen readers announce the click on the title as the refresh action.
                ViewCompat.replaceAccessibilityAction(tv, AccessibilityActionCompat.ACTION_CLICK, getString(R.string.menu_refresh), null);
                var background = new TypedValue();
                // Passing true resolves theme references, so resourceId names the ripple drawable
                // itself.
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
                tv.setBackgroundResource(background.resourceId);
            }
        }

        listAdapter = new ListRowAdapter(this, 0);
        ListView list = findViewById(R.id.list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new ItemClickListener(this, 1));
        list.setOnItemLongClickListener(new ItemLongClickListener(this, 0));

        // Runs only on a fresh start, and only when the profile is complete and the license isn't
        // locked.
        if (savedInstanceState == null && !LicenseManager.isProfileIncomplete(this)
                && !LicenseManager.getLicenseStatus(this).isLocked()) {
            var license = LicenseManager.getLicenseStatus(this);
            String warning = null;
            int left = license.daysLeft;
            // Warn during the last ten days, unless the status is 3
            if (license.status != 3 && left <= 10) {
                if (license.status == 1) {
                    warning = LicenseManager.describeLicense(this, license);
                } else if (license.status == 2) {
                    warning = getResources().getQuantityString(R.plurals.license_ends_in, left, left);
                }
            }
            if (warning != null)
                Toast.makeText(this, warning, Toast.LENGTH_LONG).show();

            Context appContext = getApplicationContext();
            // Started only on a fresh start, so recreating the activity doesn't start the thread
            // again.
            new Thread(new MainRunnable(this, appContext, 5)).start();
        }

        ((EditText)findViewById(R.id.search_box)).addTextChangedListener(
            new SearchTextWatcher(this, 0));

        // Load the expanded-project state for the initial data list
        HashSet<String> expanded = new HashSet<>(getSharedPreferences("dorrilio_state", MODE_PRIVATE).getStringSet("expanded_projects", Collections.<String>emptySet()));
        // The set is copied because a set returned by getStringSet must not be modified.
        expandedProjects.addAll(expanded);

        // On recreation, the saved keys are merged with the stored ones. The return skips
        // reopening the last project, which would otherwise happen on every rotation.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("search_visible"))
                CloudCache.showSearchBox(this);
            var saved = savedInstanceState.getStringArrayList("expanded_projects");
            if (saved != null) expandedProjects.addAll(saved);
            return;
        }
        // Reopening on start is off unless pref_start_in_project is set.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_start_in_project", false)) return;
        // Reopen the last project on start
        var last = FileRecord.parse(getSharedPreferences("dorrilio_state", MODE_PRIVATE).getString("last_project", ""));
        // Reopening goes through openProjectOrAskDownload, so a cloud project not stored offline
        // still asks first.
        if (last != null)
            openProjectOrAskDownload(last);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        View searchBox = findViewById(R.id.search_box);
        // Action items show only while the search box is hidden. A missing search box counts as
        // hidden.
        CloudCache.setActionItemsVisible(menu, searchBox == null || searchBox.getVisibility() != View.VISIBLE);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_refresh) {
            refreshProjects();
            return true;
        }
        if (id == R.id.action_search) {
            CloudCache.toggleSearch(this, getString(R.string.app_name), optionsMenu);
            return true;
        }
        if (id == R.id.action_import) {
            importLauncher.launch(new String[]{"*/*"});
            return true;
        }
        if (id == R.id.action_hidden) {
            // Keys and labels of all projects, one entry per key
            var ids    = new ArrayList<String>();
            var labels = new LinkedHashMap<String, String>();
            for (var f : projectList) {
                var key = projectKey(f);
                if (!labels.containsKey(key)) {
                    ids.add(key);
                    labels.put(key, f.folderName());
                }
            }
            // With no projects, a toast is shown instead of an empty dialog.
            if (labels.isEmpty()) {
                Toast.makeText(this, R.string.no_projects_yet, Toast.LENGTH_LONG)
                     .show();
                return true;
            }
            var names   = labels.values().toArray(new CharSequence[0]);
            var hidden  = ImportHelper.getHiddenIds(this);
            // True means checked, that is, shown. The same array goes to the choice listener and
            // the OK listener, so ticks made in the dialog are read when OK is pressed.
            var visible = new boolean[ids.size()];
            for (int i = 0; i < ids.size(); ++i)
                visible[i] = !hidden.contains(ids.get(i));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.hidden_title);
            MultiChoiceListener choiceListener = new MultiChoiceListener(visible, 0);
            builder.setMultiChoiceItems(names, visible, choiceListener);
            builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this, hidden, ids, visible));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // onResume posts the task again.
        handler.removeCallbacks(scheduledRefresh);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // While redirecting is set, all scheduling and refresh checks are skipped.
        if (redirecting) {
            return;
        }
        // The checks run in order, and each refresh returns, so one resume triggers at most one
        // refresh.
        scheduleMidnightRefresh();
        if (!refreshKey.isEmpty() && !refreshKey.equals(ImportHelper.getSettingsSignature(this))) {
            refreshProjects();
            return;
        }
        // LocalDate.toString gives the ISO form yyyy-MM-dd, so the first resume on a new day
        // differs from the stored date and refreshes. A missing date ("") always differs.
        if (!LocalDate.now().toString().equals(
                getSharedPreferences("dorrilio_state", MODE_PRIVATE).getString("last_refresh", ""))) {
            refreshProjects();
            return;
        }
        // Happens when nothing is loaded yet. The cached list is tried first, and a full refresh
        // runs only when that cache is empty too.
        if (listAdapter.items.isEmpty()) {
            var saved = ProjectStorage.loadProjects(this);
            if (saved.isEmpty()) refreshProjects();
            else {
                // Records the signature, so a later settings change is detected against this load.
                refreshKey = ImportHelper.getSettingsSignature(this);
                showProjects(saved);
            }
        }
    }

    /** Schedules the refresh check for local midnight, at most a minute ahead. */
    public final void scheduleMidnightRefresh() {
        // Removing the task first keeps at most one pending post.
        handler.removeCallbacks(scheduledRefresh);
        long nextMidnight = LocalDate.now().plusDays(1)
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The extra 1000 ms puts the run just past midnight. For example, 30 s before midnight
        // gives 31000 ms. Hours before midnight the wait is capped at 60000 ms, so the task runs
        // every minute.
        long wait = Math.min(nextMidnight - System.currentTimeMillis() + 1000, 60_000);
        // Math.max keeps a negative wait from being posted.
        handler.postDelayed(scheduledRefresh, Math.max(0, wait));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View searchBox = findViewById(R.id.search_box);
        outState.putBoolean("search_visible", searchBox != null && searchBox.getVisibility() == View.VISIBLE);
        // The set is copied into an ArrayList because Bundle stores string lists only as
        // ArrayList.
        outState.putStringArrayList("expanded_projects", new ArrayList<>(expandedProjects));
    }

    public final void showRenameImportDialog(ArrayList<String> uris, String suggested) {
        EditText input = new EditText(this);
        input.setHint(R.string.rename_import_hint);
        input.setSingleLine();
        input.setText(suggested);
        // The cursor goes after the suggested name, so typing extends it.
        input.setSelection(input.getText().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rename_import_title);
        builder.setView(input);
        // The OK listener gets the URIs and the field. Cancel only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new FileDialogListener(this, uris, input, 1));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Combines the keys stored in preferences with those saved on recreation. It only grows during
     * onCreate.
     */
    public final HashSet<String> expandedProjects = new HashSet<>();

    /** Downloads the given projects in the background. */
    public final void downloadFiles(List files, Runnable cancelSignal) {
        // An empty list returns before any busy dialog is shown.
        if (files.isEmpty()) return;
        var waitBox = CloudCache.showBusyDialog(this, R.string.busy_download, null);
        AsyncUtils.postTask(new TaskRunner(this, files, 2)
            , new SearchTask(this, waitBox, files, cancelSignal)
            , new ResultCallback(this, waitBox, 5));
    }

    /** Entry point for opening a project, from the list or a search result. */
    public final void openProjectOrAskDownload(FileRecord f) {
        // A cloud project not stored offline asks first: store and open, open only, or cancel.
        // Any other project opens directly.
        if (f.cloud && !f.storedOffline) {
            // Ask whether to store the project first or only open it
            var files = new ArrayList<FileRecord>();
            // This list holds only f, for the store-and-open button.
            files.add(f);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(f.folderName());
            builder.setMessage(R.string.ask_download_message);
            builder.setPositiveButton(R.string.btn_store_open, new ProjectDialogListener(this, files, f, 0));
            DialogClickHandler openOnly = new DialogClickHandler(this, f, 1);
            builder.setNeutralButton(R.string.btn_open_only, openOnly);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return;
        }
        openProject(f);
    }

    public final void refreshProjects() {
        // The date is written before the search starts, so onResume's date check doesn't trigger a
        // second refresh while this one runs.
        getSharedPreferences("dorrilio_state", MODE_PRIVATE)
            .edit()
            .putString("last_refresh", LocalDate.now().toString())
            .apply();
        refreshKey = ImportHelper.getSettingsSignature(this);
        // One flag object is shared by the busy dialog's cancel action and the task. AtomicBoolean
        // makes a change visible across threads.
        var cancelled = new AtomicBoolean(false);
        var waitBox = CloudCache.showBusyDialog(this, R.string.busy_search, new FlagSetter(cancelled, 1));
        AsyncUtils.postTask(new TaskRunner(this, cancelled, 3),
                new ResultCallback(this, waitBox, 6),
                new ResultCallback(this, waitBox, 7));
    }

    /** Searches for projects again, e.g. after an import. */
    public final void rescanProjects() {
        // Unlike refreshProjects, this offers no cancel and leaves last_refresh and refreshKey
        // unchanged.
        var waitBox = CloudCache.showBusyDialog(this, R.string.busy_search, null);
        AsyncUtils.postTask(new ImportResultHandler(this, 2),
                new ResultCallback(this, waitBox, 1),
                new ResultCallback(this, waitBox, 2));
    }

    public final void importFiles(ArrayList<String> uris, String folder) {
        // Every URI is saved under the same folder, then one rescan covers all of them.
        for (String uri : uris)
            ImportHelper.saveImportProject(this, uri, folder);
        rescanProjects();
    }

    // ── Launching activities ──────────────────────────────────────────────────

    /** Opens the project in PositionsActivity and remembers it as the last one. */
    public final void openProject(FileRecord f) {
        // The project is stored before launch, so onCreate can reopen it when
        // pref_start_in_project is set.
        getSharedPreferences("dorrilio_state", MODE_PRIVATE)
            .edit().putString("last_project", f.serialize()).apply();
        // PositionsActivity reads this extra with getSerializableExtra.
        startActivity(new Intent(this, PositionsActivity.class).putExtra("file", f));
    }

    /**
     * Shows the projects grouped by their location, below a header row.
     */
    public final void showProjects(List<FileRecord> projects) {
        // The unfiltered list is kept here, and only visible projects become rows.
        projectList = projects;
        List<FileRecord> visibleProjects = filterHiddenProjects(projects);

        // Group by location, preserving first-seen order
        var groups = new LinkedHashMap<String, ProjectEntry>();
        for (var f : visibleProjects) {
            var key = projectKey(f);
            var group = groups.get(key);
            if (group == null) {
                // A group takes its path and cloud flag from the first record with its key.
                group = new ProjectEntry(key, f.path, f.cloud);
                groups.put(key, group);
            }
            group.files.add(f);
        }

        // Example: group "l:/a" with 2 files and group "c:/b" with 1 give 6 rows: the header, the
        // "l:/a" row and its 2 files, then the "c:/b" row and its file.
        var entries = new ArrayList<FileSlot>();
        entries.add(HEADER_ITEM);
        for (var group : groups.values()) {
            entries.add(new FileSlot(group, null, null));
            for (var f : group.files)
                entries.add(new FileSlot(null, f, group));
        }
        listAdapter.items = entries;
        // The current filter text is applied again, so a refresh keeps the search.
        listAdapter.applyFilter(listAdapter.filterText);

        boolean empty = visibleProjects.isEmpty();
        // "All hidden" differs from "none found" only when projects exist but every one is hidden.
        boolean hiddenOnly = empty && !projects.isEmpty();
        ((TextView)findViewById(R.id.empty_header)).setText(
            hiddenOnly ? R.string.all_hidden_header : R.string.no_projects_found_header);
        ((TextView)findViewById(R.id.empty_text)).setText(
            hiddenOnly ? R.string.all_hidden_text : R.string.no_projects_found_text);
        findViewById(R.id.empty       ).setVisibility(empty ? View.VISIBLE   : View.GONE);
        // INVISIBLE hides the list but keeps its layout space, unlike GONE.
        findViewById(R.id.list        ).setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }

    /** Returns only the projects not muted via the "Hidden" menu. */
    public final List<FileRecord> filterHiddenProjects(List<FileRecord> in) {
        var hidden = ImportHelper.getHiddenIds(this);
        // With nothing hidden, the input list itself is returned, not a copy.
        if (hidden.isEmpty()) return in;
        var out = new ArrayList<FileRecord>();
        for (var f : in)
            if (!hidden.contains(projectKey(f))) out.add(f);
        return out;
    }

    // ── Pixel conversion ──────────────────────────────────────────────────────

    /** Converts dp to pixels. */
    public static int dpToPx(MainActivity activity, int dp) {
        // The cast truncates: 3 dp at density 2.625 gives 7.875, which becomes 7 px.
        return (int)(dp * activity.getResources().getDisplayMetrics().density);
    }

}

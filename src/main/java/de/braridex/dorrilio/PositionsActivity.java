package de.braridex.dorrilio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lvcompass.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import androidx.preference.PreferenceManager;

import app.dorrilio.ui.BackgroundTask;

import tender.ArchiveItem;
import tender.PriceComparator;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.ItemClickListener;
import app.dorrilio.ui.ItemLongClickListener;
import app.dorrilio.ui.ListRowAdapter;
import app.dorrilio.ui.PositionsLoadCallback;
import app.dorrilio.ui.SearchTextWatcher;
import app.dorrilio.ui.ThemedActivity;

/**
 * Lists the positions (LV items) of one project, with search, price sorting
 * and expandable groups. A position's long text is shown in the detail pane
 * if the layout has one, otherwise in LongTextActivity.
 */
public class PositionsActivity extends ThemedActivity {

    public EditText      searchBox;
    public ListRowAdapter positionAdapter;
    public Menu          optionsMenu;
    public FileRecord    project;
    public ArrayList<ArchiveItem>    positions = new ArrayList<>();
    /** Keys of all groups; used by expand/collapse all. */
    public final ArrayList<String> groupKeys = new ArrayList<>();
    /** The detail pane of the two-pane layout, or null. */
    public View          detailPane;
    /** Position number of the selected position. */
    public String        selectedPosition;
    /** Keys of the expanded groups. */
    public final HashSet<String> expandedGroups = new HashSet<>();
    /** Active sort order: index into SORT_MENU_IDS, 0 = list order. */
    public int           sortMode;

    // Sort menu items by sort mode
    public static final int[] SORT_MENU_IDS = {
        R.id.sort_lv, R.id.sort_gp_high, R.id.sort_gp_low, R.id.sort_ep_high, R.id.sort_ep_low
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_positions);

        project = (FileRecord)getIntent().getSerializableExtra("file");
        // An intent without a "file" extra closes the activity.
        if (project == null) { finish(); return; }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(project.folderName());

        detailPane = findViewById(R.id.detail_pane);

        searchBox = findViewById(R.id.search_box);
        positionAdapter = new ListRowAdapter(this, 1);
        searchBox.addTextChangedListener(new SearchTextWatcher(this, 1));
        ListView list = findViewById(R.id.list);
        list.setAdapter(positionAdapter);
        list.setOnItemClickListener(new ItemClickListener(this, 2));
        list.setOnItemLongClickListener(new ItemLongClickListener(this, 1));

        // Load the expanded-group state for the list of positions
        // Expanded groups are stored per project title under "expanded_groups:" + title.
        var expanded = new HashSet<String>(getSharedPreferences("dorrilio_state", MODE_PRIVATE).getStringSet("expanded_groups:" + project.title, Collections.<String>emptySet()));
        expandedGroups.addAll(expanded);

        // Expand the search box in case a search query prompted this activity
        String query = getIntent().getStringExtra("search");
        // The search box is prefilled only on a fresh start with a non-empty query.
        if (savedInstanceState == null && query != null && !query.isEmpty()) {
            CloudCache.showSearchBox(this);
            searchBox.setText(query);
            searchBox.setSelection(searchBox.getText().length());  // move the cursor to the end
        }
        // Restored state adds to the set loaded from prefs. sortMode must stay within 0 to 4
        // because it indexes SORT_MENU_IDS.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getString("selected");
            sortMode  = savedInstanceState.getInt   ("sort", 0);
            var restored = savedInstanceState.getStringArrayList("expanded");
            if (restored != null) expandedGroups.addAll(restored);
            if (savedInstanceState.getBoolean("search_visible")) CloudCache.showSearchBox(this);
        }

        var waitBox = CloudCache.showBusyDialog
            (this, R.string.busy_read, null);
        // Load the positions in the background
        AsyncUtils.postTask
            ( new BackgroundTask(6, this)
            , new PositionsLoadCallback(this, waitBox)
            , new PositionsLoadCallback(this, waitBox)
            );
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_positions, menu);
        optionsMenu = menu;
        View searchBox = findViewById(R.id.search_box);
        CloudCache.setActionItemsVisible(menu
            , searchBox == null || searchBox.getVisibility() != View.VISIBLE);
        updateExpandAllItem();
        updateSortMenu();
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            CloudCache.toggleSearch(this, project.folderName(), optionsMenu);
            return true;
        }
        for (int i = 0; i < SORT_MENU_IDS.length; i++)
            if (item.getItemId() == SORT_MENU_IDS[i]) { sortMode = i; applySort(); return true; }
        if (item.getItemId() == R.id.action_show_prices) {
            boolean shown = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_show_prices", true);
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putBoolean("pref_show_prices", !shown).apply();
            // shown holds the value before the toggle, so a price sort falls back to list order
            // when prices are hidden.
            if (shown && sortMode != 0) { sortMode = 0; applySort(); }  // price sorting needs visible prices
            positionAdapter.notifyDataSetChanged();
            showSelectedDetail();
            updateSortMenu();
            return true;
        }
        if (item.getItemId() == R.id.action_expand_all) {
            // Toggle: all expanded -> collapse all, otherwise expand all
            if (!groupKeys.isEmpty() && expandedGroups.containsAll(groupKeys)) expandedGroups.clear();
            else expandedGroups.addAll(groupKeys);
            // Saved at once under the project title, so the state outlives this activity.
            ImportHelper.saveExpandedGroups
                (this, project.title, expandedGroups);
            positionAdapter.applyFilter(positionAdapter.filterText);
            updateExpandAllItem();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("search_visible", searchBox != null && searchBox.getVisibility() == View.VISIBLE);
        outState.putString("selected", selectedPosition);
        outState.putStringArrayList("expanded", new ArrayList<>(expandedGroups));
        outState.putInt("sort", sortMode);
    }

    // ── User interaction ──────────────────────────────────────────────────────

    /** Shows the long text of a position, in the detail pane if there is one. */
    public final void openPositionDetail(ArchiveItem position) {
        // Without a long text nothing opens, and the selection stays unchanged.
        if (position.longText.isEmpty()) {
            Toast.makeText(this, R.string.no_long_text, Toast.LENGTH_LONG).show();
            return;
        }
        selectedPosition = position.number;
        if (detailPane != null)
            CloudCache.showDetail(this, detailPane, project, position,
                searchBox.getText().toString());
        else
            startActivity(new Intent(this, LongTextActivity.class)
                .putExtra("file", project)
                .putExtra("positionNumberRaw", position.number)
                .putExtra("textToHighlight", searchBox.getText().toString()));
    }

    /** Re-binds the detail pane to the selected position. */
    public final void showSelectedDetail() {
        if (detailPane == null || selectedPosition == null) return;
        // The position is looked up again by number, so a reloaded or re-sorted list still finds
        // it. Nothing changes if it is gone or has no long text.
        var hit = LongTextActivity.findEntry(positions, selectedPosition);
        if (hit != null && !hit.longText.isEmpty())
            CloudCache.showDetail(this, detailPane, project, hit,
                searchBox.getText().toString());
    }

    /**
     * Applies the active sort order to the adapter's item list. Price sorts
     * only list the positions of kind "21".
     */
    public final void applySort() {
        ArrayList<ArchiveItem> items = positions;
        if (sortMode != 0) {
            // Sorting works on a copy, so positions keeps list order for mode 0.
            items = new ArrayList<>();
            for (ArchiveItem position : positions) if (position.type.equals("21")) items.add(position);
            // 1/2: total price, 3/4: unit price; odd modes sort highest first
            items.sort(new PriceComparator(sortMode >= 3, sortMode % 2 == 1));
        }
        positionAdapter.items = items;
        positionAdapter.applyFilter(positionAdapter.filterText);
        ((ListView)findViewById(R.id.list)).setSelection(0);
        updateExpandAllItem();
        updateSortMenu();
    }

    /** Syncs the price and sort menu items with the current state. */
    public final void updateSortMenu() {
        if (optionsMenu == null) return;
        // The sort submenu only makes sense while prices are displayed
        boolean shown = ImportHelper.getAppPrefs(this).getBoolean("pref_show_prices", true);
        optionsMenu.findItem(R.id.action_show_prices).setChecked(shown);
        optionsMenu.findItem(R.id.action_sort).setEnabled(shown);
        // Requires sortMode within 0 to 4.
        optionsMenu.findItem(SORT_MENU_IDS[sortMode]).setChecked(true);
    }

    /** Updates the expand-all button to show collapse-all once everything is expanded. */
    public final void updateExpandAllItem() {
        if (optionsMenu == null) return;
        MenuItem item = optionsMenu.findItem(R.id.action_expand_all);
        if (item == null) return;
        boolean allExpanded = !groupKeys.isEmpty() && expandedGroups.containsAll(groupKeys);
        item.setIcon(allExpanded ? R.drawable.ic_collapse_all : R.drawable.ic_expand_all);
        item.setTitle(allExpanded ? R.string.menu_collapse_all : R.string.menu_expand_all);
        // Hidden while a price sort is active and when there are no groups.
        item.setVisible(sortMode == 0 && !groupKeys.isEmpty());
        if (item.getIcon() != null) {
            Drawable icon = item.getIcon();
            // White icon, black on a light colored bar
            int tint = Color.WHITE;
            if (CloudCache.hasCustomColors(this)) {
                // A bar color of 0 means the theme's colorPrimary is used instead.
                int barColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_color_bar", 0);
                if (CloudCache.isLightColor(barColor == 0 ? ImportHelper.getThemeColor(this, R.attr.colorPrimary) : barColor)) {
                    tint = Color.BLACK;
                }
            }
            icon.setTint(tint);
        }
    }

    // ── Checking for prices ───────────────────────────────────────────────────

    public static boolean isPriceItem(ArchiveItem pos) {
        // True only for kind "11" with a non-empty number.
        return pos.type.equals("11") && !pos.number.isEmpty();
    }

}

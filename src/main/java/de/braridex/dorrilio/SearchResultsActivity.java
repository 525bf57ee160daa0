/*
 * Shows the search kept in ImportHelper.lastSearch and closes at once if there is none. It sets a
 * title from the query and a summary of hits, distinct titles and the searched count. It then
 * turns the hits into rows, with a header wherever config.title changes followed by one row per
 * hit. The rows feed a filtered SearchResultAdapter with a click listener, an empty-state view
 * replaces the list when there are no rows, and skipped, unreadable or stopped outcomes are shown
 * in a single toast.
 */
package de.braridex.dorrilio;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lvcompass.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.FolderPair;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.SearchState;
import app.dorrilio.ui.SearchResultAdapter;
import app.dorrilio.ui.SearchResultClickListener;
import app.dorrilio.ui.SearchRow;
import app.dorrilio.ui.ThemedActivity;

/**
 * Results of a search. The search state lives in
 * {@link ImportHelper#lastSearch}. Lists a document-header row for each
 * run of hits with the same config.title, followed by a row per hit.
 */
public class SearchResultsActivity extends ThemedActivity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		SearchState search = ImportHelper.lastSearch;
		if (search == null) {
			finish();
			return;
		}
		String query = search.query;
		ArrayList<FolderPair> entries = search.items;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.search_results_title, query));

		// Counts distinct titles across all hits, so two separate runs of the same title count
		// once here.
		HashSet<String> titles = new HashSet<>();
		for (FolderPair entry : entries) {
			titles.add(entry.config.title);
		}
		getSupportActionBar().setSubtitle(
				getString(R.string.search_results_summary, entries.size(), titles.size(), search.searched));

		ArrayList<SearchRow> items = new ArrayList<>();
		FileRecord current = null;

		for (int i = 0; i < entries.size(); i++) {
			FolderPair entry = entries.get(i);
			// A header starts whenever the title differs from the previous hit's, so grouping
			// relies on equal titles being adjacent. For example, hits A, A, B, A give headers
			// A(2), B(1), A(1), because the inner loop counts forward from i only while the title
			// still matches.
			if (current == null || !current.title.equals(entry.config.title)) {
				current = entry.config;
				int count = 0;
				for (int j = i; j < entries.size()
						&& entries.get(j).config.title.equals(current.title);
					 j++) {
					count++;
				}
				items.add(new SearchRow(current, count));
			}
			items.add(new SearchRow(entry));
		}

		SearchResultAdapter adapter = new SearchResultAdapter(this, search);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		// The rows are assigned after the adapter is built, and then applyFilter runs with the
		// adapter's current filterText.
		adapter.items = items;
		adapter.applyFilter(adapter.filterText);
		list.setOnItemClickListener(new SearchResultClickListener(this, adapter, search));

		// Emptiness is judged on the unfiltered rows, and INVISIBLE keeps the list's layout space
		// while the empty view shows.
		boolean isEmpty = items.isEmpty();
		((TextView) findViewById(R.id.empty_header)).setText(R.string.search_no_hits_header);
		((TextView) findViewById(R.id.empty_text)).setText(getString(R.string.search_no_hits_text, query));
		findViewById(R.id.empty).setVisibility(isEmpty? View.VISIBLE: View.GONE);
		list.setVisibility(isEmpty? View.INVISIBLE: View.VISIBLE);

		if (savedInstanceState == null) {
			// Once per screen instance (rotation doesn't re-toast).
			List<String> notices = new ArrayList<>();
			if (search.skipped > 0)
				notices.add(getResources().getQuantityString(R.plurals.search_skipped_cloud, search.skipped, search.skipped));
			if (search.failed > 0)
				notices.add(getResources().getQuantityString(R.plurals.search_unreadable, search.failed, search.failed));
			if (search.stopped)
				notices.add(getString(R.string.search_stopped));
			if (!notices.isEmpty())
				Toast.makeText(this, String.join("\n", notices), Toast.LENGTH_LONG).show();
		}
	}
}

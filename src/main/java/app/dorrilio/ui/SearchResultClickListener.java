package app.dorrilio.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import de.braridex.dorrilio.PositionsActivity;
import de.braridex.dorrilio.SearchResultsActivity;

/// Klick auf ein Suchergebnis: das Projekt als zuletzt geoeffnet merken, den
/// Suchbegriff mitgeben und direkt die Positionen dieses Projekts oeffnen.
public final class SearchResultClickListener implements AdapterView.OnItemClickListener {

    public final SearchState search;
    public final SearchResultAdapter adapter;
    public final SearchResultsActivity activity;

    public SearchResultClickListener(SearchResultsActivity activity, SearchResultAdapter adapter, SearchState search) {
        this.activity = activity;
        this.adapter = adapter;
        this.search = search;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes the filtered list, not the full result list.
        FileRecord record = ((SearchRow) adapter.filtered.get(position)).entry;
        // Stored in serialize form so it can be read back with FileRecord.parse.
        activity.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE)
                .edit().putString("last_project", record.serialize()).apply();
        // The record goes along as a Serializable extra, so its transient outdated flag is lost.
        activity.startActivity(new Intent(activity, PositionsActivity.class)
                .putExtra("file", record).putExtra("search", search.query));
    }
}

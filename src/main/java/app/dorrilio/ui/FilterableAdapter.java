/*
 * Base list adapter that keeps the full item list and a filtered view of it. Subclasses supply the
 * row binding and the match test. Every count, item and view lookup reads the filtered list, which
 * changes only when applyFilter runs.
 */
package app.dorrilio.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class FilterableAdapter extends BaseAdapter {

	public List items = new ArrayList();
	public ArrayList filtered = new ArrayList();
	public String filterText = "";

	public abstract View bindView(Object item, View view, ViewGroup parent);

	public final void applyFilter(CharSequence filter) {
		// The query is lowercased with the root locale and trimmed, so null, "" and "  " all take
		// the no-query path, and " Foo " is matched as "foo".
		String normalized = null;
		if (filter == null) {
			normalized = "";
		} else {
			normalized = filter.toString().toLowerCase(Locale.ROOT).trim();
		}
		filterText = normalized;
		if (filterText.isEmpty()) {
			filtered = new ArrayList();
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				Object item = iterator.next();
				if (includeWithoutQuery(item)) {
					filtered.add(item);
				}
			}

		} else {
			filtered = new ArrayList();
			for (Object item : items) {
				if (matchesQuery(item, filterText)) {
					filtered.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}

	public abstract boolean matchesQuery(Object item, String query);

	public boolean includeWithoutQuery(final Object item) {
		return true;
	}

	@Override
	public final int getCount() {
		return filtered.size();
	}

	@Override
	public final Object getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are positions in the filtered list, so they change whenever the filter changes.
		return position;
	}

	@Override
	public final View getView(final int position, final View view, final ViewGroup viewGroup) {
		return bindView(getItem(position), view, viewGroup);
	}
}

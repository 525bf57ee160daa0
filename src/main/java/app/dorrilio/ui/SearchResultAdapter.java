/*
 * Binds search results to list rows. A row that carries a folder is drawn by
 * CloudCache.bindPositionView with the current query, and a file row uses the item_file layout to
 * show the folder name, hit count and file name. The two view types keep the list from passing a
 * recycled view of one layout to the other.
 */
package app.dorrilio.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lvcompass.R;

import de.braridex.dorrilio.SearchResultsActivity;

public final class SearchResultAdapter extends FilterableAdapter {
    public final SearchResultsActivity activity;
    public final SearchState search;

    public SearchResultAdapter(SearchResultsActivity activity, SearchState search) {
        this.activity = activity;
        this.search = search;
    }

    @Override
    public final View bindView(Object item, View convertView, ViewGroup parent) {
        SearchRow row = (SearchRow) item;
        FolderPair folder = row.folder;
        FileRecord entry = row.entry;
        SearchResultsActivity context = activity;
        View view;

        // Folder rows return here, so the text and colour code below only touches item_file views.
        if (folder != null) {
            return CloudCache.bindPositionView(convertView, context, parent, folder.source, search.query, null);
        } else {
            view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
            }
        }

        TextView titleView = view.findViewById(R.id.file_title);
        TextView subtitleView = view.findViewById(R.id.file_subtitle);
        titleView.setText(entry.folderName());
        Resources resources = context.getResources();
        // hitCount picks the plural form and also fills in its number, followed by a middle dot
        // and the file name.
        subtitleView.setText(resources.getQuantityString(R.plurals.search_hits, row.hitCount, row.hitCount) + " · " + entry.fileName);
        // Text colours are only set when custom colours are on.
        if (CloudCache.hasCustomColors(context)) {
            titleView.setTextColor(CloudCache.getForegroundColor(context));
            subtitleView.setTextColor(CloudCache.getSecondaryTextColor(context));
        }
        return view;
    }

    @Override
    public final boolean matchesQuery(Object item, String query) {
        SearchRow row = (SearchRow) item;
        return true;
    }

    @Override
    public final int getItemViewType(int index) {
        // Type 0 is a file row and type 1 a folder row, which matches the count of 2 below.
        return ((SearchRow) filtered.get(index)).folder == null ? 0 : 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }
}

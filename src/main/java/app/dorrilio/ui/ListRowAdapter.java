/*
 * Supplies the visibility tests and row views for two lists, chosen by kind. Kind 0 serves
 * MainActivity's list of FileSlot rows, where a slot is the search header, a project (left) or one
 * file of a project (right); any other kind serves PositionsActivity's ArchiveItem rows. One test
 * checks rows against a search query and the other decides visibility when there is no query; that
 * second test reads the expansion sets held by the host activity. bindView uses the inherited
 * filterText to hide expand state while a filter is active.
 */
package app.dorrilio.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.lvcompass.R;

import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.PositionsActivity;

import tender.ArchiveItem;

import java.util.HashSet;
import java.util.Locale;

public final class ListRowAdapter extends FilterableAdapter {
    /**
     * 0 selects the project and file list, and every other value selects the position list; host
     * must be the matching activity or the casts throw ClassCastException.
     */
    public final int kind;
    public final ThemedActivity host;

    public ListRowAdapter(ThemedActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final boolean matchesQuery(Object object, String query) {
        // Row text is lower-cased with Locale.ROOT before contains, so a query that holds an
        // upper-case letter never matches.
        return switch (kind) {
            case 0 -> {
                FileSlot item = (FileSlot) object;
                // The search header always matches, so it stays visible under any query.
                if (item == MainActivity.HEADER_ITEM) {
                    yield true;
                }
                ProjectEntry left = item.left;
                ProjectEntry right = item.right;
                // A project row matches on its display name, its path or the name of any of its
                // files; for example, query "plan" matches a project whose only file is "Site
                // plan.pdf" once that name is lower-cased.
                if (left != null) {
                    if (left.getDisplayName().toLowerCase(Locale.ROOT).contains(query)
                            || left.path.toLowerCase(Locale.ROOT).contains(query)) {
                        yield true;
                    }
                    for (FileRecord record : left.files) {
                        if (record.fileName.toLowerCase(Locale.ROOT).contains(query)) {
                            yield true;
                        }
                    }
                    yield false;
                }
                // File rows also match on the name and path of their project.
                String fileName = item.file.fileName.toLowerCase(Locale.ROOT);
                String projectName = right.getDisplayName().toLowerCase(Locale.ROOT);
                String projectPath = right.path.toLowerCase(Locale.ROOT);
                yield fileName.contains(query) || projectName.contains(query) || projectPath.contains(query);
            }
            default -> {
                // A position matches on either its short or its long text.
                ArchiveItem item = (ArchiveItem) object;
                yield item.shortText.toLowerCase(Locale.ROOT).contains(query) ||
                                item.longText.toLowerCase(Locale.ROOT).contains(query);
            }
        };
    }

    @Override
    public final boolean includeWithoutQuery(Object object) {
        return switch (kind) {
            case 0 -> {
                FileSlot item = (FileSlot) object;
                // With no query the header is hidden and project rows always show; a file row
                // shows only while its project's name is in expandedProjects.
                yield item != MainActivity.HEADER_ITEM && (item.left != null ||
                                ((MainActivity) host).expandedProjects.contains(item.right.name));
            }
            default -> {
                ArchiveItem item = (ArchiveItem) object;
                PositionsActivity parent = (PositionsActivity) host;
                // Any sort mode other than 0 shows every position, so collapsing groups only has
                // an effect in mode 0.
                if (parent.sortMode != 0) yield true;
                // A position is hidden when its number starts with a collapsed group key plus a
                // dot: with group "01" collapsed, "01.002" is hidden, while "01" itself and
                // "010.1" stay visible.
                for (String group : parent.groupKeys) {
                    if (!parent.expandedGroups.contains(group) &&
                                    item.number.startsWith(group + "."))
                        yield false;
                }
                yield true;
            }
        };
    }

    @Override
    public final View bindView(Object object, View convertView, ViewGroup parent) {
        return switch (kind) {
            case 0 -> {
                FileSlot item = (FileSlot) object;
                MainActivity parentActivity = (MainActivity) host;
                HashSet<String> expanded = parentActivity.expandedProjects;
                // Recycled views are reused, so every branch below sets the text and padding again
                // to overwrite what the previous row left.
                View view = convertView != null ? convertView :
                        LayoutInflater.from(parentActivity).inflate(R.layout.item_file, parent, false);

                TextView titleView = view.findViewById(R.id.file_title);
                TextView subtitleView = view.findViewById(R.id.file_subtitle);

                if (item == MainActivity.HEADER_ITEM) {
                    EditText searchBox = parentActivity.findViewById(R.id.search_box);
                    // The header title repeats the trimmed search box text, or an empty string
                    // when the box is not found.
                    String queryText = searchBox == null ? "" :
                            searchBox.getText().toString().trim();
                    titleView.setText(parentActivity.getString(R.string.search_all_projects, queryText));
                    subtitleView.setText(R.string.search_all_hint);
                    view.setPadding(MainActivity.dpToPx(parentActivity, 16),
                            MainActivity.dpToPx(parentActivity, 12), MainActivity.dpToPx(parentActivity, 16),
                            MainActivity.dpToPx(parentActivity, 12));
                } else if (item.left != null) {
                    ProjectEntry project = item.left;
                    // The arrow appears only on projects with more than one file and only without
                    // a filter, because matchesQuery ignores expansion; ▼ marks an expanded
                    // project and ▶ a collapsed one.
                    String arrow = project.files.size() > 1 && filterText.isEmpty()
                            ? (expanded.contains(project.name) ? "\u25bc " : "\u25b6 ")
                            : "";
                    titleView.setText(arrow + project.getDisplayName());
                    int badgeRes = R.string.file_local;
                    if (project.cloud) {
                        // Cached only when every file of the project is cached.
                        badgeRes = R.string.file_cloud_cached;
                        for (FileRecord file : project.files) {
                            if (!file.storedOffline) {
                                badgeRes = R.string.file_cloud;
                                break;
                            }
                        }
                    }
                    String badge = parentActivity.getString(badgeRes);
                    // A project with one file shows that file's name beside the badge; a larger
                    // project shows a plural count string for its number of files.
                    subtitleView.setText(project.files.size() == 1
                            ? project.files.get(0).fileName + " \u00b7 " + badge
                            : parentActivity.getResources().getQuantityString(
                                    R.plurals.project_files, project.files.size(), project.files.size())
                                    + " \u00b7 " + badge);
                    view.setPadding(MainActivity.dpToPx(parentActivity, 16),
                            MainActivity.dpToPx(parentActivity, 12), MainActivity.dpToPx(parentActivity, 16),
                            MainActivity.dpToPx(parentActivity, 12));
                } else {
                    FileRecord file = item.file;
                    titleView.setText(file.fileName);
                    int stateRes = R.string.file_local;
                    if (file.cloud) {
                        stateRes = file.storedOffline ? R.string.file_cloud_cached : R.string.file_cloud;
                    }
                    subtitleView.setText(parentActivity.getString(stateRes));
                    // File rows get 40dp of left padding against 16dp for projects and the header,
                    // which indents them under their project.
                    view.setPadding(MainActivity.dpToPx(parentActivity, 40),
                            MainActivity.dpToPx(parentActivity, 8), MainActivity.dpToPx(parentActivity, 16),
                            MainActivity.dpToPx(parentActivity, 8));
                }

                // Uses the same rule as the arrow, so the announced state always matches the
                // visible arrow.
                boolean collapsible = item.left != null &&
                        item.left.files.size() > 1 && filterText.isEmpty();
                boolean isExpanded = collapsible && expanded.contains(item.left.name);
                // The arrow characters are stripped so screen readers announce only the title,
                // then the subtitle, then the expanded or collapsed state for collapsible
                // projects.
                String accessibleTitle = titleView.getText().toString()
                        .replace("\u25b6 ", "").replace("\u25bc ", "");
                view.setContentDescription(accessibleTitle + ", " + subtitleView.getText() +
                        (collapsible ? ", " + parentActivity.getString(
                                isExpanded ? R.string.a11y_expanded : R.string.a11y_collapsed) : ""));
                // The click action is labelled expand or collapse on collapsible projects, and
                // open on every other row, including the header.
                int actionLabel = collapsible
                        ? (isExpanded ? R.string.a11y_collapse : R.string.a11y_expand)
                        : R.string.a11y_open;
                ViewCompat.replaceAccessibilityAction(view, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                        parentActivity.getString(actionLabel), null);
                if (CloudCache.hasCustomColors(parentActivity)) {
                    titleView.setTextColor(CloudCache.getForegroundColor(parentActivity));
                    subtitleView.setTextColor(CloudCache.getSecondaryTextColor(parentActivity));
                }
                yield view;
            }
            default -> {
                ArchiveItem item = (ArchiveItem) object;
                PositionsActivity positionsActivity = (PositionsActivity) host;
                // Only price items get a non-null flag, and only while there is no filter; the
                // flag is true when the item's number is not in expandedGroups, and all other rows
                // pass null.
                Boolean expanded = PositionsActivity.isPriceItem(item) && filterText.isEmpty()
                        ? !positionsActivity.expandedGroups.contains(item.number)
                        : null;
                // The search box text is passed on untrimmed and in its original case.
                yield CloudCache.bindPositionView(convertView, positionsActivity,
                        parent, item, positionsActivity.searchBox.getText().toString(), expanded);
            }
        };
    }
}

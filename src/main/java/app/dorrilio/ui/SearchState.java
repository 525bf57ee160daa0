/*
 * Mutable accumulator whose counters, stop flag and items list are filled in place, while the
 * query stays fixed from construction.
 */
package app.dorrilio.ui;

import java.util.ArrayList;

/**
 * The result of one search over all projects: its hits and counters; only the query is fixed.
 */
public final class SearchState {

    public int searched;
    public int skipped;
    public int failed;
    public boolean stopped;
    public final ArrayList<FolderPair> items = new ArrayList<>();
    public final String query;

    public SearchState(String query) {
        this.query = query;
    }
}

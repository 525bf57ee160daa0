package app.dorrilio.ui;

import java.util.ArrayList;

/**
 * Mutable counters and item list for one labelled import; only label is fixed.
 */
public final class ImportState {

    public int total;
    public int done;
    public int failed;
    public boolean running;
    public final ArrayList<FolderPair> items = new ArrayList<>();
    public final String label;

    public ImportState(String label) {
        this.label = label;
    }
}

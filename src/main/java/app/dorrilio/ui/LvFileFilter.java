package app.dorrilio.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class LvFileFilter implements FilenameFilter {
    public final int kind;

    public LvFileFilter(int k) { kind = k; }

    /**
     * Every kind accepts only names ending in ".lv" with exact case, so ".LV" is rejected.
     */
    @Override public final boolean accept(File d, String n) {
        switch (kind) {
            case 0: return n.endsWith(".lv");
            case 1: return n.endsWith(".lv");
            case 2: return n.endsWith(".lv");
            default: return n.endsWith(".lv");
        }
    }
}

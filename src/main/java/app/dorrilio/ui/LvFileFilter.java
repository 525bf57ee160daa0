/*
 * Limits directory listings to names ending in ".lv"; every kind value runs the same test, and the
 * test is case-sensitive, so "PLAN.LV" is rejected.
 */
package app.dorrilio.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class LvFileFilter implements FilenameFilter {
    public final int kind;

    public LvFileFilter(int kind) { this.kind = kind; }

    @Override public final boolean accept(File dir, String name) {
        switch (kind) {
            case 0: return name.endsWith(".lv");
            case 1: return name.endsWith(".lv");
            case 2: return name.endsWith(".lv");
            default: return name.endsWith(".lv");
        }
    }
}

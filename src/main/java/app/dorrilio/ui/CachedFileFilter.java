package app.dorrilio.ui;

import android.content.Context;

import java.io.File;
import java.util.Properties;
import java.util.function.Predicate;

/** Accepts names already in the index or already present in the local directory. */
public final class CachedFileFilter implements Predicate<String> {

    public final Properties names;
    public final Context context;

    public CachedFileFilter(Context context, Properties names) {
        this.names = names;
        this.context = context;
    }

    /**
     * Matches index values, not keys. A file of that name in the Lv dir counts even if it is not
     * indexed.
     */
    @Override
    public final boolean test(String name) {
        return names.containsValue(name)
                || new File(CloudCache.getLvDir(context), name).exists();
    }
}

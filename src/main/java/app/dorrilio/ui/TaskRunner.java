/*
 * Does blocking license, download, search and cloud-test work chosen by kind, and returns the
 * result as an Object. target and argument mean different things for each kind: 0 activates the
 * key typed in an EditText, 2 downloads a list of FileRecords in parallel, 3 builds the merged
 * list of local, cloud and cached files, and any other kind tests the cloud connection for a
 * SettingsFragment. onError only fits tasks built with a LongTextActivity as target and an
 * AlertDialog as argument.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lvcompass.R;

import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.LongTextActivity;
import de.braridex.dorrilio.MainActivity;

import app.webdav.BookArchive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunner implements IoTask, ErrorCallback {
    /**
     * Selects the job in run: 0, 2 and 3 have their own branches, and any other value runs the
     * cloud connection test.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunner(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public Object run() throws IOException {
        return switch (kind) {
            case 0 -> LicenseManager.activateKey(
                    (LicenseActivity) target, ((EditText) argument).getText().toString());
            case 2 -> {
                MainActivity activity = (MainActivity) target;
                List<FileRecord> firstDownloads = (List<FileRecord>) argument;
                int successful = 0;
                String lastError = null;
                // Runs at most four downloads at once, and fewer threads when there are fewer
                // records.
                ExecutorService pool = Executors.newFixedThreadPool(
                        Math.min(4, firstDownloads.size()));
                try {
                    List<Future<?>> futures = new ArrayList<>();
                    for (FileRecord record : firstDownloads) {
                        futures.add(pool.submit(new ImportTask(activity, record, 2)));
                    }
                    // Futures are awaited in list order, so lastError ends up as the message of
                    // the last failed record in the list, not of the last download to fail in
                    // time.
                    for (int i = 0; i < firstDownloads.size(); i++) {
                        try {
                            futures.get(i).get();
                            successful++;
                        } catch (Exception e) {
                            // ExecutionException wraps the download's own failure, so its cause is
                            // logged and, when it is an Exception, turned into the message.
                            Throwable cause = e.getCause() == null ? e : e.getCause();
                            Log.w("DorriLio", "Download fehlgeschlagen: " +
                                    firstDownloads.get(i).title, cause);
                            if (cause instanceof Exception causeEx) e = causeEx;
                            lastError = AsyncUtils.errorMessage(activity, e);
                        }
                    }
                } finally {
                    // Releases the pool threads; by this point every future has already been
                    // waited on.
                    pool.shutdownNow();
                }
                // The array holds the successful count, the failed count and the last error
                // message or null; for example, five records with two failures give {3, 2,
                // message}.
                yield new Object[]{successful, firstDownloads.size() - successful, lastError};
            }
            case 3 -> {
                // Local sources are always scanned. The cloud is scanned only when enabled, and a
                // cloud failure goes to result.label instead of aborting, so local files are still
                // returned.
                Context context = (MainActivity) target;
                AtomicBoolean cancelled = (AtomicBoolean) argument;
                ItemList result = new ItemList();
                ArrayList<SearchHit> entries = new ArrayList<>();
                // Local hits go into entries first, and collectResults is also handed the result.
                SearchUtils.collectResults(context, entries, result);
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_cloud_enabled", false)) {
                    try {
                        SearchUtils.searchRemote(ImportHelper.getCloudClient(context),
                                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_cloud_path", ""),
                                entries, cancelled,
                                PreferenceManager.getDefaultSharedPreferences(context)
                                        .getBoolean("pref_include_tables", false));
                    } catch (IOException e) {
                        result.label = context.getString(R.string.cloud_error, AsyncUtils.errorMessage(context, e));
                    }
                }
                // buildMatches turns the raw local and cloud hits into FileRecords.
                ArrayList<FileRecord> records = SearchUtils.buildMatches(entries);
                // seen collects every title already in records, so the cached copies added below
                // never duplicate a search result.
                HashSet<String> seen = new HashSet<>();
                for (FileRecord record : records) {
                    seen.add(record.title);
                    if (record.cloud && CloudCache.isCached(context, record.title)) {
                        record.storedOffline = true;
                        // Take the hash stored with the first cached copy of this file.
                        String hash = "";
                        ArrayList<FileRecord> cachedFiles = CloudCache.listCachedFiles(context);
                        for (FileRecord cached : cachedFiles) {
                            if (cached.title.equals(record.title)) {
                                if (cached.text != null) {
                                    hash = cached.text;
                                }
                                break;
                            }
                        }
                        // When no cached copy carries a hash, the empty string is stored, and that
                        // keeps this record out of the outdated check below.
                        record.text = hash;
                    }
                }
                ArrayList<FileRecord> cachedFiles = CloudCache.listCachedFiles(context);
                for (FileRecord cached : cachedFiles) {
                    // Cached files that the search did not find are appended, so offline copies
                    // stay listed even when the cloud scan failed or is turned off.
                    if (seen.add(cached.title)) {
                        records.add(cached);
                    }
                }
                // Sorting happens before the hash check, which only sets flags and does not change
                // the order.
                Collections.sort(records, new SortComparator(2));
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_cloud_enabled", false)) {
                    HashMap<String, String> remoteHashes = new HashMap<>();
                    for (SearchHit entry : entries) {
                        if (entry.cloud && !entry.hash.isEmpty()) {
                            // Cloud hits that already carry a hash are keyed by path and later
                            // looked up by each record's title.
                            remoteHashes.put(entry.path, entry.hash);
                        }
                    }
                    ArrayList<FileRecord> toCheck = new ArrayList<>();
                    for (FileRecord record : records) {
                        if (record.cloud && record.storedOffline) {
                            String hash = record.text;
                            // Records without a stored hash are skipped, so their outdated flag
                            // stays as it is.
                            if (hash != null && !hash.isEmpty()) {
                                String remote = remoteHashes.get(record.title);
                                if (remote != null) {
                                    // For example, a stored "a1" against a remote "a2" marks the
                                    // record outdated, while equal hashes clear the flag.
                                    record.outdated = !remote.equals(record.text);
                                    continue;
                                }
                                // Records whose remote hash did not come with the scan get an
                                // ImportTask lookup below.
                                toCheck.add(record);
                            }
                        }
                    }
                    if (!toCheck.isEmpty()) {
                        // Runs up to six hash lookups at once.
                        ExecutorService service = Executors.newFixedThreadPool(Math.min(6, toCheck.size()));
                        try {
                            ArrayList<Future<?>> futures = new ArrayList<>();
                            for (FileRecord record : toCheck) {
                                futures.add(service.submit(new ImportTask(context, record, 1)));
                            }
                            for (int i = 0; i < toCheck.size(); i++) {
                                FileRecord record = toCheck.get(i);
                                try {
                                    String remote = (String) futures.get(i).get();
                                    // A null or empty remote hash sets outdated to false.
                                    record.outdated = remote != null && !remote.isEmpty()
                                            && !remote.equals(record.text);
                                } catch (ExecutionException e) {
                                    // the record keeps its current state
                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag and stops waiting on the
                                    // remaining records; shutdownNow then interrupts their
                                    // lookups.
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        } finally {
                            service.shutdownNow();
                        }
                    }
                }
                result.items.addAll(records);
                yield result;
            }
            default -> {
                SettingsFragment fragment = (SettingsFragment) target;
                Context context = (Context) argument;
                // Builds its own client from the stored URL, the user name and the decrypted
                // password.
                BookArchive client = BookArchive.open(
                        ImportHelper.getAppPrefs(context).getString("pref_cloud_url", ""),
                        ImportHelper.getAppPrefs(context).getString("pref_cloud_user", ""),
                        ImportHelper.decryptCloudPassword(context));
                String path = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_cloud_path", "");
                boolean includeTables = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("pref_include_tables", false);
                ArrayList<SearchHit> entries = new ArrayList<>();
                long start = System.currentTimeMillis();
                // The scan gets a new flag that nothing ever sets, so it cannot be cancelled.
                int scanned = SearchUtils.searchRemote(client, path, entries, new AtomicBoolean(false), includeTables);
                int found = SearchUtils.buildMatches(entries).size();
                // Elapsed time is cut to whole seconds, so 2999 ms is reported as 2.
                int seconds = (int) ((System.currentTimeMillis() - start) / 1000L);
                // The message combines the matches found, the entries scanned, the seconds taken
                // and the client's base URL.
                yield fragment.getResources().getString(R.string.cloud_test_ok,
                        found, scanned, seconds, client.baseUrl.toString());
            }
        };
    }

    @Override
    public void onError(Exception e) {
        // Both casts throw unless this runner was built with a LongTextActivity as target and an
        // AlertDialog as argument.
        LongTextActivity activity = (LongTextActivity) target;
        CloudCache.dismissSafely((AlertDialog) argument);
        Toast.makeText(activity, activity.getString(R.string.read_error,
                AsyncUtils.errorMessage(activity, e)), Toast.LENGTH_LONG).show();
        // The toast is built before finish and stays on screen after the activity closes.
        activity.finish();
    }
}

/*
 * Serves two roles for the main activity. As a background task, it searches the text of every
 * locally available file for a query and returns a SearchState. As a load callback, it reports how
 * many files were stored or failed, clears the outdated marks and may run a follow-up.
 */
package app.dorrilio.ui;

import android.widget.Toast;

import com.lvcompass.R;

import de.braridex.dorrilio.MainActivity;

import androidx.appcompat.app.AlertDialog;

import tender.ArchiveItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each constructor gives query and cancelFlag different types: the first serves run(), the second
 * serves onSuccess(). Calling the other method throws ClassCastException.
 */
public final class SearchTask implements IoTask, LoadCallback {

	public final MainActivity activity;
	public final Object query;
	public final List items;
	public final Object cancelFlag;

	public SearchTask(MainActivity activity, List items, String query, AtomicBoolean cancelFlag) {
		this.activity = activity;
		this.items = items;
		this.query = query;
		this.cancelFlag = cancelFlag;
	}

	public SearchTask(MainActivity activity, AlertDialog busyDialog, List items, Runnable followUp) {
		this.activity = activity;
		this.query = busyDialog;
		this.items = items;
		this.cancelFlag = followUp;
	}

	@Override
	public void onSuccess(Object result) {
		// The result is an array holding the stored count, the failed count and, when any failed,
		// a detail value shown in the message.
		AlertDialog progressDialog = (AlertDialog) query;
		Runnable followUp = (Runnable) cancelFlag;
		final Object[] outcome = (Object[]) result;
		CloudCache.dismissSafely(progressDialog);
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			// Every item loses its outdated mark, even when some downloads failed.
			for (Object item : items) {
				((FileRecord) item).outdated = false;
			}
			activity.listAdapter.notifyDataSetChanged();
			Integer storedCount = (Integer) outcome[0];
			Integer failedCount = (Integer) outcome[1];
			int failed = failedCount;
			if (failed > 0) {
				Object detail = outcome[2];
				Toast.makeText(activity, activity.getString(R.string.download_failed, failedCount, detail), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, activity.getString(R.string.stored_ok, storedCount), Toast.LENGTH_SHORT).show();
			}
			// Example: outcome {3, 1, detail} shows the failure toast and skips the follow-up,
			// which runs only when nothing failed.
			if (followUp != null) {
				if (failed == 0) {
					followUp.run();
				}
			}
		}
	}

	@Override
	public Object run() {
		String query = (String) this.query;
		AtomicBoolean flag = (AtomicBoolean) this.cancelFlag;
		SearchState search = new SearchState(query);
		// Root-locale lowercasing makes matching independent of the device language. A blank query
		// returns an empty state with no files searched.
		String lowerCase = query.toLowerCase(Locale.ROOT);
		String needle = lowerCase.trim();
		if (!needle.isEmpty()) {
			for (Object item : items) {
				FileRecord fileRecord = (FileRecord) item;
				// Cancellation is checked before each file; stopped = true marks the state as
				// partial.
				if (flag.get()) {
					search.stopped = true;
					return search;
				}
				if (fileRecord.cloud && !fileRecord.storedOffline) {
					// Cloud files not stored offline count as skipped and are not opened.
					search.skipped++;
					continue;
				}
				ArrayList documentItems;
				try {
					// A file that fails to load is counted and skipped instead of ending the
					// search.
					documentItems = ImportHelper.loadDocument(activity, fileRecord, false).items;
				} catch (Exception ex) {
					search.failed++;
					continue;
				}
				search.searched++;
				ArrayList matches = new ArrayList();
				if (documentItems != null && !needle.isEmpty()) {
					for (Object entry : documentItems) {
						ArchiveItem archiveItem = (ArchiveItem) entry;
						Locale langtag = Locale.ROOT;
						// An item matches when the query occurs in its short text, long text or
						// number, so " Pump " finds "PUMP-12".
						if (!archiveItem.shortText.toLowerCase(langtag).contains(needle)
								&& !archiveItem.longText.toLowerCase(langtag).contains(needle)
								&& !archiveItem.number.toLowerCase(langtag).contains(needle)) {
							continue;
						}
						matches.add(archiveItem);
					}
				}
				for (Object match : matches) {
					FolderPair hit = new FolderPair(fileRecord, (ArchiveItem) match);
					search.items.add(hit);
					// Stop once the result limit is reached.
					if (search.items.size() >= 2000) {
						search.stopped = true;
						return search;
					}
				}
			}
		}
		return search;
	}
}

/*
 * Runs one of two actions over a list of file records, chosen by kind. Kinds 0 and 1 pass the list
 * to the activity's downloadFiles. Any other kind removes each record's cached copies and marks
 * the record as not stored offline.
 */
package app.dorrilio.ui;

import de.braridex.dorrilio.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class ApplyTask implements Runnable {

	public final MainActivity activity;
	public final ArrayList entries;

	public final int kind;

	public ApplyTask(MainActivity activity, ArrayList entries, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.entries = entries;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				activity.downloadFiles(entries, null);
				break;
			}
			case 1: {
				activity.downloadFiles(entries, null);
				break;
			}
			default: {
				// Each record loses its cache entry under its title, the .lv file named by the
				// SHA-1 hex of the title, and any cover entry. The list redraws once, after the
				// loop ends.
				Iterator iterator = entries.iterator();
				while (true) {
					if (iterator.hasNext()) {
						FileRecord fileRecord = (FileRecord) iterator.next();
						CloudCache.removeCachedFile(activity, fileRecord.title);
						File cachedFile = new File(CloudCache.getCloudCacheDir(activity), CloudCache.sha1Hex(fileRecord.title) + ".lv");
						cachedFile.delete();
						if (fileRecord.coverName != null) {
							CloudCache.removeCachedFile(activity, fileRecord.coverName);
						}
						fileRecord.storedOffline = false;
					} else {
						activity.listAdapter.notifyDataSetChanged();
						break;
					}
				}
				break;
			}
		}
	}
}

/*
 * Receives the result of a background load for the main activity. Errors always close the progress
 * dialog and show a toast. Successes close the dialog and, if the activity is still alive, either
 * open search results or show and save a project list. The project-list path can also prompt for
 * updates or for offline storage.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lvcompass.R;

import de.braridex.dorrilio.MainActivity;
import de.braridex.dorrilio.SearchResultsActivity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the outcome of a background load; kind selects which result type onSuccess expects and
 * how it is shown.
 */
public final class ResultCallback implements ErrorCallback, LoadCallback {

	public final MainActivity activity;
	public final AlertDialog progress;

	public final int kind;

	public ResultCallback(MainActivity activity, AlertDialog progress, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.progress = progress;
	}

	@Override
	public void onError(final Exception exception) {
		// Every kind handles errors the same way: the dialog is dismissed and the message built
		// from the exception is shown as a long toast.
		switch (kind) {
			case 0: {
				CloudCache.dismissSafely(progress);
				Toast.makeText(activity,
						AsyncUtils.errorMessage(activity, exception),
						Toast.LENGTH_LONG).show();
				break;
			}
			case 2: {
				CloudCache.dismissSafely(progress);
				Toast.makeText(activity,
						AsyncUtils.errorMessage(activity, exception),
						Toast.LENGTH_LONG).show();
				break;
			}
			case 4: {
				CloudCache.dismissSafely(progress);
				Toast.makeText(activity,
						AsyncUtils.errorMessage(activity, exception),
						Toast.LENGTH_LONG).show();
				break;
			}
			case 5: {
				CloudCache.dismissSafely(progress);
				Toast.makeText(activity,
						AsyncUtils.errorMessage(activity, exception),
						Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				CloudCache.dismissSafely(progress);
				Toast.makeText(activity,
						AsyncUtils.errorMessage(activity, exception),
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	@Override
	public void onSuccess(final Object result) {
		// Kind 3 expects a SearchState, kind 1 a List, and every other kind an ItemList; a
		// mismatched result throws ClassCastException.
		switch (kind) {
			case 3: {
				final SearchState state = (SearchState) result;
				CloudCache.dismissSafely(progress);
				// The finishing and destroyed checks keep a closed activity from starting screens
				// or showing dialogs.
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					// The search state is placed in the static ImportHelper.lastSearch before
					// SearchResultsActivity starts, because the intent carries no data.
					ImportHelper.lastSearch = state;
					activity.startActivity(new Intent(activity, SearchResultsActivity.class));
				}
				break;
			}
			default: {
				final ItemList loaded = (ItemList) result;
				CloudCache.dismissSafely(progress);
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					ArrayList projects = loaded.items;
					activity.showProjects(projects);
					String label = loaded.label;
					if (label != null) {
						Toast.makeText(activity, label, Toast.LENGTH_LONG).show();
					}
					// Projects are saved as loaded, but the update and storage checks below use
					// only the records left after filterHiddenProjects.
					ProjectStorage.saveProjects(activity, projects);
					final List<FileRecord> records = activity.filterHiddenProjects(projects);
					Iterator iterator = records.iterator();
					boolean any = false;
					while (iterator.hasNext()) {
						boolean outdated = ((FileRecord) iterator.next()).outdated;
						if (outdated) {
							any = true;
							break;
						}
					}
					// Pending updates take precedence over the offer to store projects.
					if (any) {
						ArrayList outdatedRecords = new ArrayList();
						for (FileRecord fileRecord : records) {
							if (fileRecord.outdated) {
								outdatedRecords.add(fileRecord);
							}
						}
						if (!outdatedRecords.isEmpty()) {
							String message = activity.getString(R.string.updates_available, outdatedRecords.size());
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							alertDialogBuilder.setMessage(message);
							// Accepting passes only the outdated records to a kind 1
							// DialogClickListener; dismissing does nothing.
							alertDialogBuilder.setPositiveButton(R.string.btn_update, new DialogClickListener(activity, outdatedRecords, 1));
							alertDialogBuilder.setNegativeButton(R.string.btn_not_now, null);
							alertDialogBuilder.show();
						}
						break;
					}
					ArrayList candidates = new ArrayList();
					for (FileRecord fileRecord : records) {
						// Storage is offered for cloud records not yet stored offline whose title
						// is missing from the offered set in dorrilio_state.
						if (fileRecord.cloud && !fileRecord.storedOffline) {
							String title = fileRecord.title;
							if (!activity.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE).getStringSet("offered", Collections.emptySet()).contains(title)) {
								candidates.add(fileRecord);
							}
						}
					}
					if (candidates.isEmpty()) {
						break;
					}
					// More than 100 candidates, such as 101, get only a toast with the count
					// instead of a long checklist.
					if (candidates.size() > 100) {
						Toast.makeText(activity, activity.getString(R.string.too_many_to_ask, candidates.size()), Toast.LENGTH_LONG).show();
						break;
					}
					// Each label shows the file name and path on two lines, and every entry starts
					// checked.
					CharSequence[] labels = new CharSequence[candidates.size()];
					boolean[] checkedItems = new boolean[candidates.size()];
					for (int i = 0; i < candidates.size(); i++) {
						labels[i] = ((FileRecord) candidates.get(i)).fileName + "\n" + ((FileRecord) candidates.get(i)).path;
						checkedItems[i] = true;
					}
					// The titles cover all candidates, checked or not, and go to both buttons.
					ArrayList titles = new ArrayList();
					Iterator it = candidates.iterator();
					while (it.hasNext()) {
						titles.add(((FileRecord) it.next()).title);
					}
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setTitle(activity.getString(R.string.ask_store_title, candidates.size()));
					// The same checkedItems array goes to the dialog, the choice listener and the
					// store button, so all three share one selection state.
					final MultiChoiceListener choiceListener = new MultiChoiceListener(checkedItems, 1);
					alertDialogBuilder.setMultiChoiceItems(labels, checkedItems, choiceListener);
					alertDialogBuilder.setPositiveButton(R.string.btn_store, new ConfirmClickListener(activity, titles, candidates, checkedItems));
					alertDialogBuilder.setNegativeButton(R.string.btn_not_now, new DialogClickListener(activity, titles, 0));
					alertDialogBuilder.show();
				}
				break;
			}
			case 1: {
				final List projectList = (List) result;
				CloudCache.dismissSafely(progress);
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					// Kind 1 stores the current settings signature in refreshKey, then shows and
					// saves the list without any prompts.
					activity.refreshKey = ImportHelper.getSettingsSignature(activity);
					activity.showProjects(projectList);
					ProjectStorage.saveProjects(activity, projectList);
				}
				break;
			}
		}
	}
}

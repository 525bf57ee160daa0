/*
 * Runnable for the main activity with two jobs chosen by kind. Kind 0 sends the user to the
 * license screen and finishes the activity when the profile is incomplete or the license is
 * locked. Any other kind refreshes projects at most once per calendar day and then schedules the
 * midnight refresh.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.Intent;

import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.MainActivity;

import java.time.LocalDate;
import java.util.Objects;

public final class LaunchTask implements Runnable {

	public final MainActivity activity;

	public final int kind;

	public LaunchTask(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				final MainActivity mainActivity = activity;
				if (!mainActivity.isFinishing()) {
					if (!mainActivity.isDestroyed()) {
						Context context = mainActivity;
						boolean incompleteProfile = LicenseManager.isProfileIncomplete(context);
						// The license status is read only when the profile is complete, because
						// the check short-circuits.
						if (incompleteProfile || LicenseManager.getLicenseStatus(context).isLocked()) {
							mainActivity.startActivity(new Intent(mainActivity, LicenseActivity.class).addFlags(268468224));
							mainActivity.finish();
						}
					}
				}
				break;
			}
			default: {
				final MainActivity mainActivity = activity;
				String today = LocalDate.now().toString();
				String lastRefresh = mainActivity.getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE).getString("last_refresh", "");
				// Projects refresh only when the saved date text differs from today's LocalDate
				// text; the midnight schedule is set either way.
				if (!Objects.equals(today, lastRefresh)) {
					mainActivity.refreshProjects();
				}
				mainActivity.scheduleMidnightRefresh();
				break;
			}
		}
	}
}

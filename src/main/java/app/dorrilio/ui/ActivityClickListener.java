/*
 * Routes a button click by the action code given at construction. Codes 0 and 1 treat the stored
 * activity as a LicenseActivity and hand it a LicenseTask, and any other code treats it as a
 * MainActivity and refreshes its projects.
 */
package app.dorrilio.ui;

import android.view.View;

import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int action;
    public final ThemedActivity activity;

    public ActivityClickListener(final ThemedActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final ThemedActivity target = activity;

        switch (action) {
            case 0: {
                // The cast throws ClassCastException if code 0 or 1 is paired with an activity
                // that is not a LicenseActivity.
                final LicenseActivity activity = (LicenseActivity) target;
                // The trial task (LicenseTask code 1) is activated only after saveDetails returns
                // true.
                if (activity.saveDetails())
                    activity.activate(new LicenseTask(activity, 1));
                break;
            }

            case 1: {
                final LicenseActivity activity = (LicenseActivity) target;
                activity.activate(new LicenseTask(activity, 2));
                break;
            }

            default:
                final MainActivity activity = (MainActivity) target;
                activity.refreshProjects();
                break;
        }
    }
}

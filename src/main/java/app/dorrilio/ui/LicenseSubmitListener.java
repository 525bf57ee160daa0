/*
 * Handles the license submit button. When the profile is complete, or saveDetails succeeds for an
 * incomplete one, the activity is handed a TaskRunner built with the key input field and action 0.
 */
package app.dorrilio.ui;

import android.view.View;
import android.widget.EditText;

import de.braridex.dorrilio.LicenseActivity;

public final class LicenseSubmitListener implements View.OnClickListener {
    public final LicenseActivity activity;
    public final EditText input;

    public LicenseSubmitListener(final LicenseActivity activity, final EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View it) {
        final LicenseActivity activity = this.activity;
        // with an incomplete profile the details have to be saved first
        if (!LicenseManager.isProfileIncomplete(activity) || activity.saveDetails())
            activity.activate(new TaskRunner(activity, input, 0));
    }
}

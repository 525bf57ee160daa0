/*
 * Reports the result of a license action that runs behind a progress dialog, and both outcomes
 * dismiss that dialog first. On success it either shows a returned message in a dialog, restarts
 * into MainActivity when the license and profile allow it, or shows a toast describing the current
 * license state.
 */
package app.dorrilio.ui;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lvcompass.R;

import de.braridex.dorrilio.LicenseActivity;
import de.braridex.dorrilio.MainActivity;

public final class LicenseCallback implements LoadCallback, ErrorCallback {
    public final LicenseActivity activity;
    public final AlertDialog task;

    public LicenseCallback(LicenseActivity activity, AlertDialog task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onError(Exception e) {
        CloudCache.dismissSafely(task);
        Toast.makeText(activity, AsyncUtils.errorMessage(activity, e), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(Object value) {
        // A non-null value is a message to show as it is; null means there is no message, so the
        // license state decides what happens next.
        String message = (String) value;
        CloudCache.dismissSafely(task);
        // Stops here when the activity is going away, so no dialog or activity is started from a
        // window that is closing.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        activity.refreshStatus();
        LicenseInfo info = LicenseManager.getLicenseStatus(activity);
        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.license_title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } else if (activity.editable && !info.isLocked() &&
                !LicenseManager.isProfileIncomplete(activity)) {
            // Clearing the task leaves MainActivity as the only screen, so back does not return to
            // the license screen.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        } else {
            Toast.makeText(activity, LicenseManager.describeLicense(activity, info), Toast.LENGTH_LONG).show();
        }
    }
}

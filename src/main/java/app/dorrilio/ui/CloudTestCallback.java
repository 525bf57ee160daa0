package app.dorrilio.ui;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lvcompass.R;

/** Zeigt das Ergebnis des Cloud-Verbindungstests in einem Dialog an. */
public final class CloudTestCallback implements LoadCallback, ErrorCallback {
    public final SettingsFragment fragment;

    public final AlertDialog busyDialog;

    public final FragmentActivity context;

    public CloudTestCallback(SettingsFragment settingsFragment, AlertDialog busyDialog, FragmentActivity hostContext) {
        this.fragment = settingsFragment;
        this.busyDialog = busyDialog;
        this.context = hostContext;
    }

    /**
     * The busy dialog is always dismissed. The error dialog appears only when isAdded()
     * is true.
     */
    @Override
    public void onError(Exception exc) {
        CloudCache.dismissSafely(busyDialog);
        if (fragment.isAdded()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(R.string.cloud_test_failed);
            alertBuilder.setMessage(AsyncUtils.errorMessage(context, exc));
            alertBuilder.setPositiveButton(android.R.string.ok, null);
            alertBuilder.show();
        }
    }

    /**
     * result must be a String; it becomes the dialog message.
     */
    @Override
    public void onSuccess(Object result) {
        String message = (String) result;
        CloudCache.dismissSafely(busyDialog);
        if (fragment.isAdded()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(R.string.cloud_test);
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton(android.R.string.ok, null);
            alertBuilder.show();
        }
    }
}

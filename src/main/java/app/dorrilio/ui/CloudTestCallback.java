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
        SettingsFragment settingsFragment = this.fragment;
        AlertDialog busyDialog = this.busyDialog;
        FragmentActivity hostContext = this.context;
        CloudCache.dismissSafely(busyDialog);
        if (settingsFragment.isAdded()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostContext);
            alertBuilder.setTitle(R.string.cloud_test_failed);
            alertBuilder.setMessage(AsyncUtils.errorMessage(hostContext, exc));
            alertBuilder.setPositiveButton(android.R.string.ok, null);
            alertBuilder.show();
        }
    }

    /**
     * obj must be a String; it becomes the dialog message.
     */
    @Override
    public void onSuccess(Object obj) {
        SettingsFragment settingsFragment = this.fragment;
        AlertDialog busyDialog = this.busyDialog;
        FragmentActivity hostContext = this.context;
        String str = (String) obj;
        CloudCache.dismissSafely(busyDialog);
        if (settingsFragment.isAdded()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostContext);
            alertBuilder.setTitle(R.string.cloud_test);
            alertBuilder.setMessage(str);
            alertBuilder.setPositiveButton(android.R.string.ok, null);
            alertBuilder.show();
        }
    }
}

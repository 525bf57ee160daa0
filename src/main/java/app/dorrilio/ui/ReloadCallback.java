package app.dorrilio.ui;

import androidx.appcompat.app.AlertDialog;

/** Schliesst den Fortschrittsdialog und laedt die Einstellungen neu, bei Erfolg wie bei Fehler. */
public final class ReloadCallback implements LoadCallback, ErrorCallback {
    public final SettingsFragment fragment;

    public final AlertDialog busyDialog;

    public ReloadCallback(SettingsFragment settingsFragment, AlertDialog busyDialog) {
        this.fragment = settingsFragment;
        this.busyDialog = busyDialog;
    }

    /**
     * Failure and success behave the same; the error itself is not shown.
     */
    @Override
    public void onError(Exception exc) {
        CloudCache.dismissSafely(this.busyDialog);
        // refreshSummaries runs only when isAdded() is true, after the busy dialog is gone.
        if (fragment.isAdded()) {
            fragment.refreshSummaries();
        }
    }

    @Override
    public void onSuccess(Object result) {
        CloudCache.dismissSafely(this.busyDialog);
        if (fragment.isAdded()) {
            fragment.refreshSummaries();
        }
    }
}

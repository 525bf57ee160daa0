package app.dorrilio.ui;

/** Schliesst den Fortschrittsdialog und laedt die Einstellungen neu, bei Erfolg wie bei Fehler. */
public final class ReloadCallback implements LoadCallback, Cancelable {
    public final SettingsFragment fragment;

    public final f.i_2 busyDialog;

    public ReloadCallback(SettingsFragment settingsFragment, f.i_2 busyDialog) {
        this.fragment = settingsFragment;
        this.busyDialog = busyDialog;
    }

    /**
     * Failure and success behave the same; the error itself is not shown.
     */
    @Override
    public void onFailure(Exception exc) {
        CloudCache.dismissSafely(this.busyDialog);
        SettingsFragment settingsFragment = this.fragment;
        // reload runs only when settingsFragment.p() is true, after the busy dialog is gone.
        if (settingsFragment.p()) {
            settingsFragment.reload();
        }
    }

    @Override
    public void onSuccess(Object obj) {
        CloudCache.dismissSafely(this.busyDialog);
        SettingsFragment settingsFragment = this.fragment;
        if (settingsFragment.p()) {
            settingsFragment.reload();
        }
    }
}

package app.dorrilio.ui;

import com.lvcompass.R;

/** Zeigt das Ergebnis des Cloud-Verbindungstests in einem Dialog an. */
public final class CloudTestCallback implements LoadCallback, Cancelable {
    public final SettingsFragment fragment;

    public final f.i_2 busyDialog;

    public final f.l_2 context;

    public CloudTestCallback(SettingsFragment settingsFragment, f.i_2 busyDialog, f.l_2 hostContext) {
        this.fragment = settingsFragment;
        this.busyDialog = busyDialog;
        this.context = hostContext;
    }

    /**
     * The busy dialog is always dismissed. The error dialog appears only when settingsFragment.p()
     * is true.
     */
    @Override
    public void onFailure(Exception exc) {
        SettingsFragment settingsFragment = this.fragment;
        f.i_2 busyDialog = this.busyDialog;
        f.l_2 hostContext = this.context;
        CloudCache.dismissSafely(busyDialog);
        if (settingsFragment.p()) {
            b0.b_2 alertBuilder = new b0.b_2(hostContext);
            alertBuilder.g(R.string.cloud_test_failed);
            ((f.e_2) alertBuilder.b).f = AsyncUtils.errorMessage(hostContext, exc);
            alertBuilder.f(android.R.string.ok, null);
            alertBuilder.h();
        }
    }

    /**
     * obj must be a String; it becomes the dialog message.
     */
    @Override
    public void onSuccess(Object obj) {
        SettingsFragment settingsFragment = this.fragment;
        f.i_2 busyDialog = this.busyDialog;
        f.l_2 hostContext = this.context;
        String str = (String) obj;
        CloudCache.dismissSafely(busyDialog);
        if (settingsFragment.p()) {
            b0.b_2 alertBuilder = new b0.b_2(hostContext);
            alertBuilder.g(R.string.cloud_test);
            ((f.e_2) alertBuilder.b).f = str;
            alertBuilder.f(android.R.string.ok, null);
            alertBuilder.h();
        }
    }
}

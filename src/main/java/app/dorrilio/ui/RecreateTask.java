package app.dorrilio.ui;

/** Legt die Aktivitaet des Einstellungs-Fragments neu an. */
public final class RecreateTask implements Runnable {
    public final int kind;

    public final SettingsFragment fragment;

    public RecreateTask(SettingsFragment settingsFragment, int i) {
        this.kind = i;
        this.fragment = settingsFragment;
    }

    /**
     * All kinds behave the same. Recreation happens only when fragment.isAdded() returns true.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsFragment settingsFragment = this.fragment;
                if (settingsFragment.isAdded()) {
                    settingsFragment.requireActivity().recreate();
                    return;
                }
                return;
            case 1:
                SettingsFragment settingsFragment2 = this.fragment;
                if (settingsFragment2.isAdded()) {
                    settingsFragment2.requireActivity().recreate();
                    return;
                }
                return;
            default:
                SettingsFragment settingsFragment3 = this.fragment;
                if (settingsFragment3.isAdded()) {
                    settingsFragment3.requireActivity().recreate();
                    return;
                }
                return;
        }
    }
}

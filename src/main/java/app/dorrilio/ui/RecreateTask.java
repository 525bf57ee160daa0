/*
 * Deferred action for a settings fragment: when run, it recreates the fragment's host activity,
 * which rebuilds that activity and its fragments.
 */
package app.dorrilio.ui;

/** Legt die Aktivitaet des Einstellungs-Fragments neu an. */
public final class RecreateTask implements Runnable {
    public final int kind;

    public final SettingsFragment fragment;

    public RecreateTask(SettingsFragment settingsFragment, int kind) {
        this.kind = kind;
        this.fragment = settingsFragment;
    }

    /**
     * All kinds behave the same. Recreation happens only when fragment.isAdded() returns true.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (fragment.isAdded()) {
                    // The isAdded check must come first, because requireActivity throws
                    // IllegalStateException when the fragment has no host activity.
                    fragment.requireActivity().recreate();
                    return;
                }
                return;
            case 1:
                if (fragment.isAdded()) {
                    fragment.requireActivity().recreate();
                    return;
                }
                return;
            default:
                if (fragment.isAdded()) {
                    fragment.requireActivity().recreate();
                    return;
                }
                return;
        }
    }
}

/*
 * A background work item for the license screen. run dispatches on the action code to
 * LicenseManager and returns its result: null on success, otherwise a message string.
 */
package app.dorrilio.ui;

import de.braridex.dorrilio.LicenseActivity;

public final class LicenseTask implements IoTask {
    public final int action;
    public final LicenseActivity activity;

    public LicenseTask(final LicenseActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object run() {
        final int action = this.action;
        final LicenseActivity licenseActivity = activity;

        // Actions 0 and 2 both verify and return the message. Action 1 starts a trial and returns
        // its message.
        switch (action) {
            case 0: {
                return LicenseManager.verifyLicense(licenseActivity);
            }

            case 1: {
                return LicenseManager.startTrial(licenseActivity);
            }

            // Codes outside 0 to 2 also land here and verify.
            default: {
                return LicenseManager.verifyLicense(licenseActivity);
            }
        }
    }
}

/*
 * Decides what Back does on two screens, chosen once by kind. On the folder browser it walks up
 * one folder or cancels; on the licence screen it closes either the screen or the whole app. It is
 * created enabled, so it takes over Back whenever it is registered.
 */
package app.dorrilio.ui;

import androidx.activity.OnBackPressedCallback;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.LicenseActivity;

/// Back-press callback of the cloud folder browser (kind 1) and of the licence screen (kind 2).
public final class BackCallback extends OnBackPressedCallback {
    /**
     * Cast to the screen type of kind at each press; any kind other than 1 is treated as the
     * licence screen.
     */
    private final Object activity;
    private final int kind;

    public BackCallback(Object activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        if (this.kind == 1) {
            CloudFolderBrowserActivity browser = (CloudFolderBrowserActivity) this.activity;
            // Below the root Back goes up one folder like the ".." row; at the root (or before a
            // folder is shown) it cancels like Abort.
            if (browser.selectedPath != null && !browser.selectedPath.equals(browser.rootPath)) {
                browser.loadFolder(CloudFolderBrowserActivity.parentPath(browser.selectedPath));
                return;
            }
            browser.setResult(CloudFolderBrowserActivity.RESULT_CANCELED);
            browser.finish();
            return;
        }
        LicenseActivity license = (LicenseActivity) this.activity;
        // While the screen must be completed, Back leaves the app instead of going back into it.
        if (license.editable) {
            license.finishAffinity();
        } else {
            license.finish();
        }
    }
}

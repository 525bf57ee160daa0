/*
 * Reacts to the outcome of a background cloud operation for the folder browser activity, picking
 * the reaction by kind. Every path first dismisses the shared busy dialog. Errors then show a long
 * toast. Successes either reload the current folder or install a newly opened archive as the
 * browser and load its root.
 */
package app.dorrilio.ui;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.webdav.BookArchive;

import de.braridex.dorrilio.CloudFolderBrowserActivity;

public final class CloudCallback implements ErrorCallback, LoadCallback {
    /**
     * Kind 1 takes the archive-opening success path and kind 2 also closes the activity on error;
     * every other value, including 0, takes the shared default handling.
     */
    public final int kind;
    public final AlertDialog busyDialog;
    public final CloudFolderBrowserActivity activity;

    public CloudCallback(CloudFolderBrowserActivity activity, AlertDialog busyDialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.busyDialog = busyDialog;
    }

    @Override
    public void onError(Exception exc) {
        switch (this.kind) {
            case 0:
                CloudCache.dismissSafely(busyDialog);
                Toast.makeText(activity, AsyncUtils.errorMessage(activity, exc), Toast.LENGTH_LONG).show();
                return;
            case 2:
                CloudCache.dismissSafely(busyDialog);
                Toast.makeText(activity, AsyncUtils.errorMessage(activity, exc), Toast.LENGTH_LONG).show();
                // For kind 2 the activity is finished after the toast, so the user leaves the
                // browser screen when this operation fails.
                activity.finish();
                return;
            default:
                CloudCache.dismissSafely(busyDialog);
                Toast.makeText(activity, AsyncUtils.errorMessage(activity, exc), Toast.LENGTH_LONG).show();
                return;
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (this.kind) {
            case 0:
            default:
                CloudCache.dismissSafely(busyDialog);
                // The callback can arrive after the screen is closing, so the reload is skipped
                // for a finishing or destroyed activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.loadFolder(activity.selectedPath);
                    return;
                }
                return;
            case 1:
                // For kind 1 the result must be a BookArchive; rootPath is derived from its
                // baseUrl and loaded as the first folder.
                BookArchive bookArchive = (BookArchive) result;
                CloudCache.dismissSafely(busyDialog);
                activity.browser = bookArchive;
                activity.rootPath = bookArchive.baseUrl.toString();
                activity.loadFolder(activity.rootPath);
                return;
        }
    }
}

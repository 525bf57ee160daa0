package app.dorrilio.ui;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.webdav.BookArchive;

import de.braridex.dorrilio.CloudFolderBrowserActivity;

/**
 * On failure, every kind dismisses the dialog and shows a toast, and kind 2 also closes the
 * activity. On success, kind 1 expects a BookArchive, and the other kinds reload the current
 * folder.
 */
public final class CloudCallback implements ErrorCallback, LoadCallback {
    public final int kind;
    public final AlertDialog busyDialog;
    public final CloudFolderBrowserActivity activity;

    public CloudCallback(CloudFolderBrowserActivity cloudFolderBrowserActivity, AlertDialog busyDialog, int i) {
        this.kind = i;
        this.activity = cloudFolderBrowserActivity;
        this.busyDialog = busyDialog;
    }

    @Override
    public void onError(Exception exc) {
        switch (this.kind) {
            case 0:
                CloudFolderBrowserActivity cloudFolderBrowserActivity = this.activity;
                AlertDialog busyDialog = this.busyDialog;
                CloudCache.dismissSafely(busyDialog);
                Toast.makeText(cloudFolderBrowserActivity, AsyncUtils.errorMessage(cloudFolderBrowserActivity, exc), 1).show();
                return;
            case 2:
                CloudFolderBrowserActivity cloudFolderBrowserActivity2 = this.activity;
                AlertDialog busyDialog2 = this.busyDialog;
                CloudCache.dismissSafely(busyDialog2);
                Toast.makeText(cloudFolderBrowserActivity2, AsyncUtils.errorMessage(cloudFolderBrowserActivity2, exc), 1).show();
                // Kind 2 finishes the browser after the error toast.
                cloudFolderBrowserActivity2.finish();
                return;
            default:
                CloudFolderBrowserActivity cloudFolderBrowserActivity3 = this.activity;
                AlertDialog busyDialog3 = this.busyDialog;
                CloudCache.dismissSafely(busyDialog3);
                Toast.makeText(cloudFolderBrowserActivity3, AsyncUtils.errorMessage(cloudFolderBrowserActivity3, exc), 1).show();
                return;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 0:
            default:
                CloudFolderBrowserActivity cloudFolderBrowserActivity = this.activity;
                AlertDialog busyDialog = this.busyDialog;
                CloudCache.dismissSafely(busyDialog);
                // The folder reloads only while the activity is neither finishing nor destroyed.
                // Kind 1 does not check this.
                if (!cloudFolderBrowserActivity.isFinishing() && !cloudFolderBrowserActivity.isDestroyed()) {
                    cloudFolderBrowserActivity.loadFolder(cloudFolderBrowserActivity.selectedPath);
                    return;
                }
                return;
            case 1:
                CloudFolderBrowserActivity cloudFolderBrowserActivity2 = this.activity;
                AlertDialog busyDialog2 = this.busyDialog;
                BookArchive bookArchive = (BookArchive) obj;
                CloudCache.dismissSafely(busyDialog2);
                cloudFolderBrowserActivity2.browser = bookArchive;
                // The root is the archive URI as a string. Click handling compares selectedPath
                // with rootPath to decide whether an up entry exists.
                cloudFolderBrowserActivity2.rootPath = bookArchive.baseUrl.toString();
                cloudFolderBrowserActivity2.loadFolder(cloudFolderBrowserActivity2.rootPath);
                return;
        }
    }
}

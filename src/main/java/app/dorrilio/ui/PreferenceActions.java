/*
 * Serves as the click, change and activity-result callback of the settings screen. The kind given
 * at construction picks the branch in each method, and any kind without its own case takes the
 * default branch. Most branches write to the package's default preferences file and then call
 * host.refreshSummaries(), or post a RecreateTask to the host view. Kind 0 results are read as a
 * Uri, and results of every other kind as an ActivityResult.
 */
package app.dorrilio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.lvcompass.R;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.LicenseActivity;

/** Click, change and result callbacks of the settings screen; kind selects the action. */
public final class PreferenceActions
        implements ActivityResultCallback, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public final int kind;
    public final SettingsFragment host;

    public PreferenceActions(SettingsFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        switch (kind) {
        case 9:
            Context ctx = host.requireContext();
            // The value is cast to Boolean, so this branch expects a two-state preference.
            Boolean enabled = (Boolean) value;
            ctx.getSharedPreferences(ctx.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE).edit()
                    .putBoolean("pref_private_storage", enabled)
                    .apply();
            // The static flag is set before the move task is posted, so it already holds the new
            // value when the task is queued.
            CloudCache.privateStorage = enabled;
            FragmentActivity activity = host.requireActivity();
            AlertDialog busy = CloudCache.showBusyDialog(activity,
                    R.string.busy_move, null);
            // Both callback arguments are ReloadCallback instances sharing busy, so either path
            // gets the same handling.
            AsyncUtils.postTask(new BackgroundTask(7, activity),
                    new ReloadCallback(host, busy),
                    new ReloadCallback(host, busy));
            // Returning true lets the preference also store the new value itself.
            return true;
        case 5:
            // Posting to the view defers the recreation until after this change callback returns.
            host.requireView().post(new RecreateTask(host, 0));
            return true;
        default:
        // The password is saved through ImportHelper instead of the preference's own value.
        ImportHelper.storeCloudPassword(host.requireContext(), (String) value);
        host.refreshSummaries();
        // Returning false stops the preference from saving the value itself, so the password is
        // stored only through ImportHelper.
        return false;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        switch (kind) {
        case 2:
            FragmentActivity activity = host.requireActivity();
            AlertDialog busy = CloudCache.showBusyDialog(activity,
                    R.string.busy_connect, null);
            // Both outcomes get a CloudTestCallback built with the same busy dialog, so that
            // dialog is handled on either path.
            AsyncUtils.postTask(new TaskRunner(host, activity, 4),
                    new CloudTestCallback(host, busy, activity),
                    new CloudTestCallback(host, busy, activity));
            break;
        case 1:
            // The chosen cloud folder comes back through the callback registered with
            // importLauncher.
            host.importLauncher.launch(
                    new Intent(host.requireContext(), CloudFolderBrowserActivity.class));
            break;
        case 3:
            AlertDialog.Builder confirmImportClear = new AlertDialog.Builder(host.requireContext());
            confirmImportClear.setMessage(R.string.import_clear_confirm);
            // Clearing imports uses ClearConfirmListener kind 1; cancel passes null, so it only
            // dismisses the dialog.
            confirmImportClear.setPositiveButton(android.R.string.ok,
                    new ClearConfirmListener(host, 1));
            confirmImportClear.setNegativeButton(android.R.string.cancel, null);
            confirmImportClear.show();
            break;
        case 4:
            AlertDialog.Builder confirmCacheClear = new AlertDialog.Builder(host.requireContext());
            confirmCacheClear.setMessage(R.string.cache_clear_confirm);
            confirmCacheClear.setPositiveButton(android.R.string.ok,
                    new ClearConfirmListener(host, 0));
            confirmCacheClear.setNegativeButton(android.R.string.cancel, null);
            confirmCacheClear.show();
            break;
        case 7:
            Context ctx = host.requireContext();
            String savedFolder = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE)
                    .getString("pref_search_folder", "");
            // Open the picker at the saved folder, or at Documents on primary storage
            Uri start;
            // The stored default is an empty string, so an empty value means no folder has been
            // saved yet.
            if (!savedFolder.isEmpty()) {
                // The saved value must be a tree URI, as stored by kind 0 in onActivityResult().
                // getTreeDocumentId rejects other URIs.
                Uri tree = Uri.parse(savedFolder);
                start = DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
            } else {
                // Builds a document URI on the external storage provider for the primary volume's
                // Documents folder, used only as the picker's starting location.
                start = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", "primary:Documents");
            }
            host.folderLauncher.launch(start);
            break;
        case 8:
            // Writes 0 to each color key, the same value ColorPickerClick reads when a key is
            // unset.
            String[] keys = {"pref_color_bar", "pref_color_bg", "pref_color_fg"};
            for (String key : keys) {
                Context context = host.requireContext();
                context.getSharedPreferences(context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE).edit().putInt(key, 0).apply();
            }
            host.refreshSummaries();
            // Recreation is posted so it runs after the preference writes are queued and this
            // click callback returns.
            host.requireView().post(new RecreateTask(host, 1));
            break;
        case 10:
            host.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(host.getString(R.string.accessibility_url))));
            break;
        case 11:
            host.startActivity(new Intent(host.requireContext(), LicenseActivity.class));
            break;
        // Any kind without its own case, including 0, opens the privacy URL.
        default:
            host.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(host.getString(R.string.privacy_url))));
            break;
        }
        return true;
    }

    @Override
    public void onActivityResult(Object value) {
        switch (kind) {
        case 0:
            Uri folder = (Uri) value;
            // A null Uri means the folder picker was closed without a choice, so nothing is
            // stored.
            if (folder != null) {
                // The read grant is made persistable before the URI is saved, so the stored URI
                // can still be read after a restart.
                host.requireContext().getContentResolver().takePersistableUriPermission(folder,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Context ctx = host.requireContext();
                ctx.getSharedPreferences(ctx.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE).edit()
                        .putString("pref_search_folder", folder.toString())
                        .apply();
                host.refreshSummaries();
            }
            break;
        default:
            ActivityResult result = (ActivityResult) value;
            int code = result.getResultCode();
            Intent data = result.getData();
            // Results that are cancelled or carry no data leave the preferences unchanged.
            if (code == Activity.RESULT_OK && data != null) {
            Context ctx = host.requireContext();
            ctx.getSharedPreferences(ctx.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE).edit()
                    .putString("pref_cloud_path",
                            data.getStringExtra("path"))
                    .apply();
            SharedPreferences state = host.requireContext()
                    .getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE);
            // Choosing a new cloud folder clears the "offered" flag in dorrilio_state.
            state.edit().remove("offered").apply();
            host.refreshSummaries();
        }
        break;
        }
    }
}

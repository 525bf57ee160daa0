package app.dorrilio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.preference.Preference;

import com.lvcompass.R;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.LicenseActivity;
import tasks.ModeTask;

/** Click, change and result callbacks of the settings screen; kind selects the action. */
public final class PreferenceActions
        implements b.b_2, r0.m_2, r0.l_2 {

    /**
     * Selects the action in each callback. Each method handles its own set of kinds and sends
     * every other value to its default branch.
     */
    public final int kind;
    public final SettingsFragment host;

    public PreferenceActions(SettingsFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    /**
     * Only the cloud password (the default branch) returns false. Kinds 9 and 5 return true.
     */
    @Override
    public boolean a(Object value) {
        switch (kind) {
        case 9:
            Context ctx = host.J();
            Boolean enabled = (Boolean) value;
            ctx.getSharedPreferences(r0.w_2.a(ctx),
                    Context.MODE_PRIVATE).edit()
                    .putBoolean("pref_private_storage", enabled)
                    .apply();
            // The preference and the static flag are both set before the move task is posted, so
            // the task sees the new value.
            CloudCache.privateStorage = enabled;
            f.l_2 h9 = host.I();
            f.i_2 busy9 = CloudCache.showBusyDialog(h9,
                    R.string.busy_move, null);
            // Both callback arguments are ReloadCallback instances sharing busy9, so either path
            // gets the same handling.
            AsyncUtils.postTask(new ModeTask(7, h9),
                    new ReloadCallback(host, busy9),
                    new ReloadCallback(host, busy9));
            return true;
        case 5:
            // Posted rather than run inline, so recreation happens after this callback has
            // returned.
            host.K().post(new RecreateTask(host, 0));
            return true;
        default:
        // The password is saved through AppSettings instead of the preference's own value.
        AppSettings.storeCloudPassword(host.J(), (String) value);
        host.refresh();
        return false;
        }
    }

    @Override
    public void d(Preference pref) {
        switch (kind) {
        case 2:
            f.l_2 h3 = host.I();
            f.i_2 busy3 = CloudCache.showBusyDialog(h3,
                    R.string.busy_connect, null);
            AsyncUtils.postTask(new TaskRunner(host, h3, 4),
                    new CloudTestCallback(host, busy3, h3),
                    new CloudTestCallback(host, busy3, h3));
            break;
        case 1:
            host.importLauncher.a(
                    new Intent(host.J(), CloudFolderBrowserActivity.class));
            break;
        case 3:
            b0.b_2 confirm = new b0.b_2(host.J());
            f.e_2 params3 = (f.e_2) confirm.b;
            params3.f = params3.a.getText(R.string.import_clear_confirm);
            confirm.f(android.R.string.ok,
                    new ClearConfirmListener(host, 1));
            confirm.e(android.R.string.cancel, null);
            confirm.h();
            break;
        case 4:
            b0.b_2 confirm4 = new b0.b_2(host.J());
            f.e_2 params4 = (f.e_2) confirm4.b;
            params4.f = params4.a.getText(R.string.cache_clear_confirm);
            confirm4.f(android.R.string.ok,
                    new ClearConfirmListener(host, 0));
            confirm4.e(android.R.string.cancel, null);
            confirm4.h();
            break;
        case 7:
            Context ctx = host.J();
            String uri = ctx.getSharedPreferences(r0.w_2.a(ctx),
                    Context.MODE_PRIVATE)
                    .getString("pref_search_folder", "");
            // Open the picker at the saved folder, or at Documents on primary storage
            Uri start;
            // The empty default means no folder has been saved yet.
            if (!uri.isEmpty()) {
                // The saved value must be a tree URI, as stored by kind 0 in b().
                // getTreeDocumentId rejects other URIs.
                Uri tree = Uri.parse(uri);
                start = DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
            } else {
                start = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", "primary:Documents");
            }
            host.folderLauncher.a(start);
            break;
        case 8:
            // Zero is the same default that ColorPickerClick reads with getInt(key, 0), so each
            // color reads back as unset.
            String[] keys = {"pref_color_bar", "pref_color_bg", "pref_color_fg"};
            for (String key : keys) {
                Context c = host.J();
                c.getSharedPreferences(r0.w_2.a(c),
                        Context.MODE_PRIVATE).edit().putInt(key, 0).apply();
            }
            host.refresh();
            // The refresh runs first. Recreation is posted to run after this click handler
            // returns.
            host.K().post(new RecreateTask(host, 1));
            break;
        case 10:
            host.O(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(host.l(R.string.accessibility_url))));
            break;
        case 11:
            host.O(new Intent(host.J(), LicenseActivity.class));
            break;
        default:
            host.O(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(host.l(R.string.privacy_url))));
            break;
        }
    }

    @Override
    public void b(Object value) {
        switch (kind) {
        case 0:
            Uri folder = (Uri) value;
            // A null result leaves the saved folder untouched.
            if (folder != null) {
                // Only read access is persisted. This happens before the URI is saved, so a stored
                // folder always has a grant attempt behind it.
                host.J().getContentResolver().takePersistableUriPermission(folder,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Context ctx = host.J();
                ctx.getSharedPreferences(r0.w_2.a(ctx),
                        Context.MODE_PRIVATE).edit()
                        .putString("pref_search_folder", folder.toString())
                        .apply();
                host.refresh();
            }
            break;
        default:
            b.a_2 result = (b.a_2) value;
            int code = result.a;
            Intent data = result.b;
            // A cancelled or empty result changes nothing.
            if (code == Activity.RESULT_OK && data != null) {
            Context p1 = host.J();
            p1.getSharedPreferences(r0.w_2.a(p1),
                    Context.MODE_PRIVATE).edit()
                    .putString("pref_cloud_path",
                            data.getStringExtra("path"))
                    .apply();
            SharedPreferences p3 = host.J()
                    .getSharedPreferences("dorrilio_state", Context.MODE_PRIVATE);
            // Choosing a new cloud folder clears the "offered" flag in dorrilio_state.
            p3.edit().remove("offered").apply();
            host.refresh();
        }
        break;
        }
    }
}

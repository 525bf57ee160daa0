/*
 * Lets the user pick a folder on a remote archive and returns it to the caller as a path relative
 * to the archive root. onCreate sets up the list, shows a busy dialog and posts a connect task
 * whose two callbacks share that dialog. loadFolder does the same for a single folder path. The
 * public fields are the state that the listener and task classes work on. The menu accepts a
 * folder or creates one only while selectedPath is set.
 */
package de.braridex.dorrilio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.dorrilio.ui.BackCallback;

import com.lvcompass.R;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;

import app.dorrilio.ui.BackgroundTask;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.CloudCallback;
import app.dorrilio.ui.CloudFolderTask;
import app.dorrilio.ui.CloudLoadTask;
import app.dorrilio.ui.DialogClickHandler;
import app.dorrilio.ui.ItemClickListener;
import app.dorrilio.ui.ThemedActivity;

import app.webdav.BookArchive;

public class CloudFolderBrowserActivity extends ThemedActivity {
    /**
     * Bound to the ListView in onCreate; nothing in this class adds entries to it.
     */
    public ArrayAdapter adapter;
    public BookArchive browser;
    public final ArrayList items = new ArrayList();
    public String rootPath;
    /**
     * While this is null, the OK and new-folder items are ignored here and fall through to the
     * default menu handling.
     */
    public String selectedPath;

    /**
     * Drops one trailing slash, then keeps everything up to and including the last '/'. For
     * example, "/a/b/" gives "/a/", "/a" gives "/", and a path with no slash gives "".
     */
    public static String parentPath(String path) {
        // The root "/" is trimmed to "", so it also yields "".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getSupportActionBar().setTitle(R.string.cloud_folder);
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new ItemClickListener(this, 0));
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(this, 1));
        // The same dialog instance goes to both callbacks, so whichever one runs has it.
        final AlertDialog busyDialog = CloudCache.showBusyDialog(this, R.string.busy_connect, null);
        AsyncUtils.postTask(new BackgroundTask(4, this), new CloudCallback(this, busyDialog, 1), new CloudCallback(this, busyDialog, 2));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            // With no selection this branch is skipped and the item is checked again below, ending
            // in super.onOptionsItemSelected.
            if (this.selectedPath != null) {
                try {
                    // RESULT_OK carries the path relative to the browser root. If the
                    // conversion fails, the result is RESULT_CANCELED, and the activity
                    // finishes in both cases.
                    setResult(RESULT_OK, new Intent().putExtra("path", this.browser.toRelativePath(this.selectedPath)));
                } catch (IOException unused) {
                    setResult(RESULT_CANCELED);
                }
                finish();
                return true;
            }
        }
        if (item.getItemId() == R.id.action_new_folder) {
            if (this.selectedPath != null) {
                final EditText editText = new EditText(this);
                editText.setHint(R.string.new_folder_hint);
                editText.setSingleLine();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.new_folder_title);
                builder.setView(editText);
                // Cancel has no listener and only closes the dialog; OK goes to DialogClickHandler
                // together with the EditText.
                builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(this, editText, 0));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return true;
            }
        }
        // Any item other than abort reaches the default handling here, including OK or new folder
        // when nothing is selected.
        if (item.getItemId() != R.id.action_abort) {
            return super.onOptionsItemSelected(item);
        }
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    /**
     * Shows a busy dialog and posts a folder task for the given path. The path goes to both the
     * task and the load callback, and the dialog goes to both callbacks.
     */
    public final void loadFolder(String path) {
        final AlertDialog busyDialog = CloudCache.showBusyDialog(this, R.string.busy_folder, null);
        AsyncUtils.postTask(new CloudFolderTask(this, path, 1), new CloudLoadTask(this, busyDialog, path, 0), new CloudCallback(this, busyDialog, 0));
    }
}

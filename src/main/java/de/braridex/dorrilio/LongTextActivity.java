/*
 * Displays one entry of a document, chosen by its position number, for the file passed in the
 * intent. If ImportHelper's cache already holds the document with that file's title, the entry is
 * looked up and shown directly. Otherwise a background read runs behind a busy dialog, and the
 * number is handed to the load callback. A missing entry shows a toast and closes the screen.
 */
package de.braridex.dorrilio;

import android.os.Bundle;
import android.widget.Toast;

import com.lvcompass.R;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.dorrilio.ui.BackgroundTask;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.CloudCache;
import app.dorrilio.ui.CloudLoadTask;
import app.dorrilio.ui.FileRecord;
import app.dorrilio.ui.ImportHelper;
import app.dorrilio.ui.TaskRunner;
import app.dorrilio.ui.ThemedActivity;

import tender.ArchiveItem;

public class LongTextActivity extends ThemedActivity {
    public FileRecord file;
    public String textToHighlight;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_text);
        this.file = (FileRecord) getIntent().getSerializableExtra("file");
        String positionNumber = getIntent().getStringExtra("positionNumberRaw");
        this.textToHighlight = getIntent().getStringExtra("textToHighlight");
        // Both extras are required; without either one the activity closes before any view setup.
        if (this.file == null || positionNumber == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(this.file.folderName());
        // The cached items are used only when the titles match, so a file with a null title always
        // triggers a fresh read.
        ArrayList cachedItems = (this.file.title == null || !this.file.title.equals(ImportHelper.cachedDocumentTitle)) ? null : ImportHelper.cachedDocument.items;
        if (cachedItems == null) {
            AlertDialog busyDialog = CloudCache.showBusyDialog(this, R.string.busy_read, null);
            // Returns at once; the callbacks receive the number and the dialog and take over from
            // here.
            AsyncUtils.postTask(new BackgroundTask(5, this), new CloudLoadTask(this, busyDialog, positionNumber, 1), new TaskRunner(this, busyDialog, 1));
            return;
        }
        ArchiveItem entry = findEntry(cachedItems, positionNumber);
        if (entry == null) {
            // Shown when the cached document has no entry with that number, and the activity then
            // closes.
            Toast.makeText(this, R.string.no_long_text, Toast.LENGTH_LONG).show();
            finish();
        } else {
            CloudCache.showDetail(this, findViewById(R.id.root), this.file, entry, this.textToHighlight);
        }
    }

    /**
     * Returns the first entry with the given number, or null. Elements must be
     * ArchiveItem with a non-null number.
     */
    public static ArchiveItem findEntry(List list, String number) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ArchiveItem archiveItem = (ArchiveItem) it.next();
            if (archiveItem.number.equals(number)) {
                return archiveItem;
            }
        }
        return null;
    }
}

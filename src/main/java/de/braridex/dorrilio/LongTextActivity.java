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
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_long_text);
        this.file = (FileRecord) getIntent().getSerializableExtra("file");
        String stringExtra = getIntent().getStringExtra("positionNumberRaw");
        this.textToHighlight = getIntent().getStringExtra("textToHighlight");
        FileRecord fileRecord = this.file;
        // Both the file and the position number are required, otherwise the activity closes.
        if (fileRecord == null || stringExtra == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(this.file.folderName());
        String str = this.file.title;
        // Cached entries are reused only when this file's title matches the last import. Otherwise
        // the document is read in the background.
        ArrayList arrayList = (str == null || !str.equals(ImportHelper.lastImportName)) ? null : ImportHelper.cachedDocument.items;
        if (arrayList == null) {
            AlertDialog iC = CloudCache.showBusyDialog(this, R.string.busy_read, null);
            AsyncUtils.postTask(new BackgroundTask(5, this), new CloudLoadTask(this, iC, stringExtra, 1), new TaskRunner(this, iC, 1));
            return;
        }
        ArchiveItem itemFindEntry = findEntry(arrayList, stringExtra);
        if (itemFindEntry == null) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this, R.string.no_long_text, 1).show();
            finish();
        } else {
            CloudCache.showDetail(this, findViewById(R.id.root), fileRecord, itemFindEntry, this.textToHighlight);
        }
    }

    /**
     * Returns the first entry whose number equals str, or null. Elements must be
     * ArchiveItem with a non-null number.
     */
    public static ArchiveItem findEntry(List list, String str) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ArchiveItem archiveItem = (ArchiveItem) it.next();
            if (archiveItem.number.equals(str)) {
                return archiveItem;
            }
        }
        return null;
    }
}

package app.dorrilio.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lvcompass.R;

import de.braridex.dorrilio.CloudFolderBrowserActivity;
import de.braridex.dorrilio.MainActivity;

import androidx.appcompat.app.AlertDialog;

/** Klick in einem Dialog: neuen Cloud-Ordner anlegen oder Eintrag an die Hauptansicht geben. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final ThemedActivity owner;
    public final Object payload;
    public final int kind;

    public DialogClickHandler(ThemedActivity owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    /**
     * kind 0 expects a CloudFolderBrowserActivity owner and an EditText payload. Any other kind
     * expects MainActivity and a FileRecord. A mismatch throws ClassCastException.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                CloudFolderBrowserActivity browser = (CloudFolderBrowserActivity) owner;
                final String name = ((EditText) payload).getText().toString()
                        .trim().replace("/", ""); // ohne Pfadtrenner
                // Slashes are dropped so the name stays a single path segment, e.g. " a/b "
                // becomes "ab". Blank input sends no request.
                if (name.isEmpty()) return;
                final AlertDialog busy =
                        CloudCache.showBusyDialog(browser, R.string.busy_folder, null);
                // Both callbacks get the same busy dialog, one with kind 3 and one with kind 4.
                AsyncUtils.postTask(
                        new CloudFolderTask(browser, name, 0),
                        new CloudCallback(browser, busy, 3),
                        new CloudCallback(browser, busy, 4));
                return;
            }
            default: {
                MainActivity main = (MainActivity) owner;
                FileRecord project = (FileRecord) payload;
                main.openProject(project);
                return;
            }
        }
    }
}

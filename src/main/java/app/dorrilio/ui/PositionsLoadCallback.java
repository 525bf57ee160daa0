/*
 * Receives the outcome of one positions load for a PositionsActivity. Both paths dismiss the
 * progress dialog first, and an error also closes the screen after showing a toast.
 */
package app.dorrilio.ui;

import android.widget.Toast;

import com.lvcompass.R;

import androidx.appcompat.app.AlertDialog;

import de.braridex.dorrilio.PositionsActivity;

import java.util.ArrayList;

import tender.ArchiveItem;

/// Rueckmeldung beim Laden der Positionen: uebernimmt das Ergebnis in die
/// Ansicht oder meldet den Lesefehler und schliesst sie.
public final class PositionsLoadCallback implements LoadCallback, ErrorCallback {

    public final PositionsActivity host;
    public final AlertDialog progress;
    public PositionsLoadCallback(PositionsActivity host, AlertDialog progress) {
        this.host = host;
        this.progress = progress;
    }

    @Override
    public void onError(Exception e) {
        CloudCache.dismissSafely(progress);
        Toast.makeText(host, host.getString(R.string.read_error, AsyncUtils.errorMessage(host, e)), Toast.LENGTH_LONG).show();
        host.finish();
    }

    @Override
    public void onSuccess(Object loaded) {
        LoadedDocument result = (LoadedDocument) loaded;
        ArrayList groupKeys = host.groupKeys;
        CloudCache.dismissSafely(progress);
        // A finishing or destroyed activity gets no updates, but the dialog has already been
        // dismissed.
        if (!host.isFinishing() && !host.isDestroyed()) {
            // Group keys are rebuilt from scratch, adding each price item's number in load order.
            groupKeys.clear();

            for (Object element : result.items) {
                ArchiveItem item = (ArchiveItem) element;
                if (PositionsActivity.isPriceItem(item)) {
                    groupKeys.add(item.number);
                }
            }
            // Positions are replaced before applySort and showSelectedDetail run, so both work on
            // the new list.
            host.positions = result.items;
            host.applySort();
            // A result can carry a message alongside its items, and the message is shown without
            // discarding them.
            if (result.errorMessage != null) {
                Toast.makeText(host, result.errorMessage, Toast.LENGTH_LONG).show();
            }
            host.showSelectedDetail();
        }
    }
}

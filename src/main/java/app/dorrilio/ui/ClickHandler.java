/*
 * Routes a dialog click by kind: 0 runs the payload as a Runnable, 1 runs the Runnable at the
 * clicked index of an ArrayList payload, and any other kind runs the payload as a
 * ProjectActionRunnable.
 */
package app.dorrilio.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ClickHandler implements DialogInterface.OnClickListener {
    public final Object payload;
    public final int kind;

    public ClickHandler(int kind, Object payload) { this.kind = kind; this.payload = payload; }

    @Override public final void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0: ((Runnable) payload).run(); break;
            case 1: ((Runnable) ((ArrayList) payload).get(which)).run(); break;
            default: ((ProjectActionRunnable) payload).run(); break;
        }
    }
}

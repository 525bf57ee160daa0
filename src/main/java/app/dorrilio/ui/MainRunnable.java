/*
 * Picks one step by kind and runs it on the thread it was handed to. Kind 5 casts the payload to a
 * Context for the license check and only then queues LaunchTask 0 on the activity's handler. Every
 * other kind casts the payload to a FileRecord and opens it.
 */
package app.dorrilio.ui;

import android.content.Context;

import de.braridex.dorrilio.MainActivity;

/**
 * Follow-up steps of the main screen. Kind 5 checks the license on the background thread it runs
 * on, then posts the license-screen check (LaunchTask 0) to the main thread; kind 6 opens the
 * project given as payload.
 */
public final class MainRunnable implements Runnable {

    public final MainActivity activity;
    public final Object payload;
    public final int kind;

    public MainRunnable(MainActivity activity, Object payload, int kind) {
        this.activity = activity;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                LicenseManager.verifyLicense((Context) payload);
                activity.handler.post(new LaunchTask(activity, 0));
                return;
            // Any kind other than 5 lands here, so the payload must then be a FileRecord or the
            // cast throws.
            default:
                activity.openProject((FileRecord) payload);
                return;
        }
    }
}

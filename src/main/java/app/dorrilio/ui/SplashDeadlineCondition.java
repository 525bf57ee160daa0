/*
 * Keeps the splash screen visible until the uptime clock reaches a fixed deadline; every poll
 * after that returns false.
 */
package app.dorrilio.ui;

import android.os.SystemClock;

public final class SplashDeadlineCondition implements androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition {
    /**
     * An uptimeMillis timestamp; a value already in the past releases the splash on the first
     * poll.
     */
    public final long deadline;

    public SplashDeadlineCondition(final long deadline) {
        this.deadline = deadline;
    }

    @Override
    public final boolean shouldKeepOnScreen() {
        // uptimeMillis restarts at boot and skips deep sleep, so the deadline must come from the
        // same clock.
        return SystemClock.uptimeMillis() < deadline;
    }
}

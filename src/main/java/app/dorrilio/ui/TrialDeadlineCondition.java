package app.dorrilio.ui;

import android.os.SystemClock;

public final class TrialDeadlineCondition implements condition.Condition {
    public final long deadline;

    public TrialDeadlineCondition(final long deadline) {
        this.deadline = deadline;
    }

    @Override
    public final boolean check() {
        // uptimeMillis restarts at boot and skips deep sleep, so the deadline must come from the
        // same clock.
        return SystemClock.uptimeMillis() < deadline;
    }
}

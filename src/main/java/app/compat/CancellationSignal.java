package app.compat;

/**
 * Holds a single cancel listener, guarded by this object's monitor.
 */
public final class CancellationSignal {
    public CancelListener listener;
    public boolean canceled = false;
    public boolean inUse = false;

    /**
     * Waits until inUse is cleared. Setting the same listener again does nothing. A listener set
     * after cancellation runs at once; clearing it with null runs nothing.
     */
    public final void setOnCancelListener(CancelListener cancelListener) {
        synchronized (this) {
            while (this.inUse) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            if (this.listener == cancelListener) {
                return;
            }
            this.listener = cancelListener;
            if (!this.canceled || cancelListener == null) {
                return;
            }
        }
        // Notify outside the lock.
        cancelListener.onCancel();
    }
}

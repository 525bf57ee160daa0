/*
 * Single-method callback that CancellationSignal invokes once cancellation has been signaled.
 */
package app.compat;

public interface CancelListener {
    void onCancel();
}

/*
 * Has a single method, so a lambda or DefaultHandlers can serve as it.
 */
package app.dorrilio.ui;

/// Receives the exception of a failed task posted with AsyncUtils.postTask, on the main thread.
public interface ErrorCallback {
    void onError(Exception e);
}

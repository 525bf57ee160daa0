/*
 * The result is untyped; receivers cast it to what their task returns.
 */
package app.dorrilio.ui;

/// Receives the result of a task posted with AsyncUtils.postTask, on the main thread.
public interface LoadCallback {
    void onSuccess(Object result);
}

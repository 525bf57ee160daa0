/*
 * Runs an IoTask and always delivers exactly one callback through the main handler: the result
 * when the work returns, or the caught exception when it throws.
 */
package app.dorrilio.ui;

/**
 * The task runner of AsyncUtils.postTask: runs the work on the executor and hands its result, or
 * the exception it threw, to the main thread.
 */
public final class PostedTask implements Runnable {
    private final IoTask work;
    private final LoadCallback onSuccess;
    private final ErrorCallback onError;

    public PostedTask(IoTask work, LoadCallback onSuccess, ErrorCallback onError) {
        this.work = work;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    public void run() {
        try {
            Object result = work.run();
            AsyncUtils.mainHandler.post(() -> onSuccess.onSuccess(result));
        } catch (Exception e) {
            AsyncUtils.mainHandler.post(() -> onError.onError(e));
        }
    }
}

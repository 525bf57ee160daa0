package app.dorrilio.ui;

/**
 * The task runner of AsyncUtils.postTask: runs the work on the executor and hands its result, or
 * the exception it threw, to the main thread.
 */
public final class PostedTask implements Runnable {
    private final IoTask work;
    private final LoadCallback cb;
    private final ErrorCallback err;

    public PostedTask(IoTask work, LoadCallback cb, ErrorCallback err) {
        this.work = work;
        this.cb = cb;
        this.err = err;
    }

    @Override
    public void run() {
        try {
            Object result = work.run();
            AsyncUtils.mainHandler.post(() -> cb.onSuccess(result));
        } catch (Exception e) {
            AsyncUtils.mainHandler.post(() -> err.onError(e));
        }
    }
}

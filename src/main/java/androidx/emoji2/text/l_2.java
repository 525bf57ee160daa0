package androidx.emoji2.text;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.Cancelable;
import app.dorrilio.ui.IoTask;
import app.dorrilio.ui.LoadCallback;

/**
 * The task runner of AsyncUtils.postTask: runs the work on the executor and hands its result, or
 * the exception it threw, to the main thread.
 */
public final class l_2 implements Runnable {
    private final IoTask work;
    private final LoadCallback cb;
    private final Cancelable err;

    public l_2(IoTask work, LoadCallback cb, Cancelable err, int kind) {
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

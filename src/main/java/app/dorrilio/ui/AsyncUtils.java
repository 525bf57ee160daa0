/*
 * Holds the shared background machinery for UI work: one single-thread executor runs posted I/O
 * tasks one after another in submission order, and a Handler bound to the main looper lets results
 * reach the UI thread. errorMessage turns failures into text for the user.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lvcompass.R;

import app.webdav.DavException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncUtils {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Each listed DavException code picks a resource string, filling in the status and detail
     * where that string's format uses them, and any other code gets the unreachable message. Other
     * exceptions show their message, or the class's simple name when the message is null or empty.
     */
    public static String errorMessage(Context context, Exception e) {
        if (e instanceof DavException) {
            DavException dav = (DavException) e;
            int status = dav.httpStatus; String detail = dav.detail;
            switch (dav.errorCode) {
                case 8: return context.getString(R.string.err_bad_response, detail);
                case 4: return context.getString(R.string.err_no_webdav, detail, status);
                case 3: return context.getString(R.string.err_auth_failed, status);
                case 2: return context.getString(R.string.err_https_only);
                case 1: return context.getString(R.string.err_no_address);
                case 6: return context.getString(R.string.err_folder_unreadable, status, detail);
                case 7: return context.getString(R.string.err_file_unreadable, status, detail);
                default: return context.getString(R.string.err_unreachable, detail);
            }
        }
        String msg = e.getMessage();
        return (msg != null && !msg.isEmpty()) ? msg : e.getClass().getSimpleName();
    }
    
    public static void postTask(IoTask work, LoadCallback onSuccess, ErrorCallback onError) {
        executor.execute(new PostedTask(work, onSuccess, onError));
    }
}

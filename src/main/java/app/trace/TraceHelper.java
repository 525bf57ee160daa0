/*
 * Holds small helpers: a bounds check for sub-range indexes, a check whether app tracing is on
 * that falls back to reflection and caches what it finds in static fields, and a one-element list
 * wrapper.
 */
package app.trace;

import android.os.Trace;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public abstract class TraceHelper {
    public static long traceTagApp;
    /**
     * Non-null once the reflective lookup has succeeded; from then on every call skips
     * Trace.isEnabled and goes through reflection using traceTagApp.
     */
    public static Method isTagEnabledMethod;

    /**
     * Bounds are checked before order, so (3, 2, 1) throws IndexOutOfBoundsException while (2, 1,
     * 4) throws IllegalArgumentException.
     */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public static boolean isTraceEnabled() {
        // Trace.isEnabled() is missing on older platforms; fall back to reflection there.
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
        }
        boolean enabled = false;
        try {
            if (isTagEnabledMethod == null) {
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            enabled = ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTagApp))).booleanValue();
            return enabled;
        } catch (Exception e) {
            // An exception thrown by isTagEnabled itself is unwrapped: runtime exceptions are
            // rethrown as is, anything else is wrapped in RuntimeException.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
            // Lookup or access failures are only logged, and tracing is reported as off.
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return enabled;
        }
    }

    public static List singletonList(Object obj) {
        return Collections.singletonList(obj);
    }
}

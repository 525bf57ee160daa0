/*
 * Static helpers that cover platform differences: attaching a suppressed exception on old runtimes
 * through a reflective method, reading a Parcelable from a Bundle through the typed API where
 * available, and a generic way to rethrow any throwable unchecked.
 */
package app.compat;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.os.BundleCompat;
import platform.SdkInfo;
import reflection.SuppressedMethodHolder;

import java.lang.reflect.Method;

public abstract class CompatUtils {
    public static void addSuppressed(Throwable throwable, Throwable suppressed) {
        // Dereferencing both arguments makes a null argument fail with NullPointerException before
        // anything else runs.
        throwable.getClass();
        suppressed.getClass();
        // Adding an exception to itself is skipped, since Throwable.addSuppressed rejects
        // self-suppression.
        if (throwable == suppressed) {
            return;
        }
        Integer sdkVersion = SdkInfo.sdkVersion;
        // A null version skips this branch and uses the direct call; below 19 the reflective
        // method is used if it was found, and when it is absent the call does nothing.
        if (sdkVersion != null && sdkVersion.intValue() < 19) {
            Method method = SuppressedMethodHolder.addSuppressed;
            if (method != null) {
                try {
                    method.invoke(throwable, suppressed);
                    return;
                } catch (Throwable invokeError) {
                    throw sneakyThrow(invokeError);
                }
            }
            return;
        }
        throwable.addSuppressed(suppressed);
    }

    public static Object getParcelable(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= 34) {
            return BundleCompat.getParcelable(bundle, key, Parcelable.class);
        }
        // Older releases use the untyped getter; a missing key or a value that is not a Parcelable
        // gives null.
        Parcelable parcelable = bundle.getParcelable(key);
        if (Parcelable.class.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw sneakyThrow(e); it never
        // returns, and an InvocationTargetException from invoke is rethrown without being
        // unwrapped.
        throw (T) thrown;
    }
}

/*
 * Resolves the reflective handle when the class loads; callers must check it for null before
 * invoking it.
 */
package reflection;

import java.lang.reflect.Method;

/**
 * Throwable.addSuppressed(Throwable) looked up once, or null where the platform lacks it.
 */
public abstract class SuppressedMethodHolder {
    public static final Method addSuppressed = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}

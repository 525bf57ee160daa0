/*
 * Boxes Build.VERSION.SDK_INT once, when the class is first loaded.
 */
package platform;

import android.os.Build;

/**
 * The platform's SDK level, read once.
 */
public abstract class SdkInfo {
    public static final Integer sdkVersion = Integer.valueOf(Build.VERSION.SDK_INT);
}

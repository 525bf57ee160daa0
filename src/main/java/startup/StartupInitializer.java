/*
 * Creates the app's startup components once each, in dependency order, and keeps every result.
 * getInstance lazily builds one shared instance under a lock, and that instance holds only the
 * application context. discoverInitializers scans a metadata Bundle for keys whose value equals a
 * configured string and records the keys that name Initializer classes. It then passes each one to
 * initializeComponent, which creates dependencies first and caches every result in initialized, so
 * nothing is created twice.
 */
package startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.StartupException;

import com.lvcompass.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.startup.Initializer;

/**
 * This class is responsible for initializing components during application startup
 */
public final class StartupInitializer {

    /**
     * Guards the first creation in getInstance; because instance is volatile, later calls can skip
     * the lock.
     */
    public static final Object lock = new Object();
    public static volatile StartupInitializer instance;
    public final Context appContext;
    /**
     * Initializer classes found by discoverInitializers. The set persists, so a later call
     * iterates them again but gets cached results.
     */
    public final HashSet pendingClasses;
    /**
     * Maps each component class to what its create returned. The presence of the key, not a
     * non-null value, marks a component as done.
     */
    public final HashMap initialized;

    public StartupInitializer(Context context) {
        // Every create call receives this application context, not the context the caller passed
        // in.
        this.appContext = context.getApplicationContext();
        this.pendingClasses = new HashSet();
        this.initialized = new HashMap();
    }

    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverInitializers(Bundle metadata) {
        String providerClass = appContext.getString(R.string.androidx_startup);
        try {
            if (metadata != null) {
                HashSet dependencies = new HashSet();

                // Only keys whose value equals the configured string are loaded. A key naming a
                // missing class aborts discovery with StartupException, and classes that are not
                // Initializers are skipped.
                for (Iterator it = metadata.keySet().iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = metadata.getString(key, null);
                    if (providerClass.equals(value)) {
                        Class clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            pendingClasses.add(clazz);
                        }
                    }
                }

                // One set tracks in-progress components for the whole pass. Each successful
                // creation removes its entry, so the set is empty again between top-level
                // components.
                for (Iterator it = pendingClasses.iterator(); it.hasNext(); ) {
                    Class clazz = (Class) it.next();
                    initializeComponent(clazz, dependencies);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    /** Creates the component after its dependencies; the given set holds components in progress to detect cycles. */
    public final Object initializeComponent(Class component, HashSet dependencies) {
        boolean traceEnabled = androidx.tracing.Trace.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // Example: if A lists B and B lists A, creating A adds A, then creating B adds B and
            // asks for A again, which is found here and fails. From a nested call, the exception
            // reaches the caller wrapped in StartupException.
            if (dependencies.contains(component)) {
                throw new IllegalStateException("Cannot initialize " + component.getName() + ". Cycle detected.");
            }
            Object cached = initialized.get(component);
            // Uses containsKey rather than a null check, so a component whose create returned null
            // is still never created twice.
            if (!initialized.containsKey(component)) {
                dependencies.add(component);
                try {
                    // Needs an accessible no-argument constructor. Any failure here or in the
                    // dependency calls below is wrapped in StartupException.
                    Initializer startupComp = (Initializer) component.getDeclaredConstructor(null).newInstance(null);
                    List componentDependencies = startupComp.dependencies();
                    if (!componentDependencies.isEmpty()) {
                        Iterator iterator = componentDependencies.iterator();
                        while (iterator.hasNext()) {
                            Class dep = (Class) iterator.next();
                            if (!initialized.containsKey(dep)) {
                                initializeComponent(dep, dependencies);
                            }
                        }
                    }
                    // Runs only after every listed dependency is in initialized, so create can
                    // rely on those dependencies.
                    cached = startupComp.create(this.appContext);
                    dependencies.remove(component);
                    initialized.put(component, cached);
                } catch (Throwable t) {
                    throw new StartupException(t);
                }
            }
            return cached;
        } finally {
            Trace.endSection();
        }
    }
}

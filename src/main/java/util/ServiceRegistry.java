package util;

import android.content.Context;

/**
 * The application context for the parts of the app that run without one handed to them (the
 * area store, the schedule loader). The Application sets it when the process starts.
 */
public class ServiceRegistry {
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static final java.util.Map<String, Object> services = new java.util.concurrent.ConcurrentHashMap<>();

    /** Makes a service findable by its class name (the push notifiers register theirs). */
    public static void register(String className, Object service) {
        services.put(className, service);
    }

    /** The service registered under the class name, or null. */
    public static Object lookup(String className) {
        return services.get(className);
    }
}

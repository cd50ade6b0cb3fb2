/*
 * Keeps one lazily built instance per class: the first request builds it through the no-argument
 * constructor, and every later request returns the same object.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one instance of each device manager.
 */
public final class DeviceManagers {

    private static final Map<Class<?>, Object> managers = new HashMap<>();

    private DeviceManagers() {
    }

    /**
     * Synchronized, so two threads asking at once cannot build two instances.
     */
    public static synchronized <T> T get(Class<T> type) {
        Object manager = managers.get(type);
        if (manager == null) {
            try {
                // If construction fails, nothing is stored, so the next call tries again.
                manager = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
            managers.put(type, manager);
        }
        return type.cast(manager);
    }
}

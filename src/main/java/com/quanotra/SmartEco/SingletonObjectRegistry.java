package com.quanotra.SmartEco;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared object per class, for the parts that are set up on one thread and used on
 * others (the CloudMade resources, built while the engine starts).
 */
public final class SingletonObjectRegistry {

    private static final SingletonObjectRegistry sInstance = new SingletonObjectRegistry();

    private final Map<Class<?>, Object> mObjects = new HashMap<Class<?>, Object>();

    private SingletonObjectRegistry() {
    }

    public static SingletonObjectRegistry getInstance() {
        return sInstance;
    }

    /** Registers object under its class, in place of any object registered before. */
    public synchronized <T> void registerObject(Class<T> type, T object) {
        mObjects.put(type, object);
        notifyAll();
    }

    public synchronized void unregisterObject(Class<?> type) {
        mObjects.remove(type);
    }

    /** The object registered under type, or null. */
    public synchronized <T> T getObject(Class<T> type) {
        return type.cast(mObjects.get(type));
    }

    /** The object registered under type, waiting until one is registered. */
    public synchronized <T> T getObjectWait(Class<T> type) {
        boolean interrupted = false;
        while (!mObjects.containsKey(type)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return type.cast(mObjects.get(type));
    }
}

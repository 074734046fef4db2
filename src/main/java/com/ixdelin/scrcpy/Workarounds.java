/*
 * Gives code started by app_process, which has no ActivityThread of its own, a process-wide one
 * through reflection. The first call builds it and installs it; later calls find and return that
 * same instance.
 */
package com.ixdelin.scrcpy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public final class Workarounds {
    private Workarounds() {
    }

    /**
     * Returns this process's ActivityThread; app_process has none, so one is created and installed,
     * which lets getSystemContext() work.
     */
    public static Object fillActivityThread() throws Exception {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
        if (activityThread == null) {
            Constructor<?> constructor = activityThreadClass.getDeclaredConstructor();
            // The constructor and the static field are not public, so both need setAccessible.
            // Storing into sCurrentActivityThread is what lets the next currentActivityThread call
            // return this object instead of null.
            constructor.setAccessible(true);
            activityThread = constructor.newInstance();
            Field current = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            current.setAccessible(true);
            current.set(null, activityThread);
        }
        return activityThread;
    }
}

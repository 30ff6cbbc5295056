/*
 * Static helpers over Callback: a check that the runtime phase equals 4, a test for thread names
 * beginning with a fixed agent prefix, and lookup of an object's persistent id.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JVM {
    private JVM() {
    }

    public static boolean isLivePhase() {
        // Any Throwable from Callback.getPhase, errors included, is treated as not live, so the
        // method returns false and never throws.
        try {
            return Callback.getPhase() == 4;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isProfilerAgentThread(@Nullable String threadName) {
        return threadName != null && threadName.startsWith("YJPAgent-");
    }

    public static long getPersistentObjectId(@NotNull Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return Callback.objectGetId(obj);
    }
}

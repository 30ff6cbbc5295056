/*
 * Gets a Process's id by one of three routes chosen by b.H and b.F: reflective pid(), a handle
 * field passed to Callback.getProcessId, or a reflected pid field.
 */
package com.alvero.probes;

import com.alvero.am.e;
import com.alvero.b;
import com.alvero.runtime.Callback;

import org.jetbrains.annotations.NotNull;

public class PidUtil {
    public static int getPid(@NotNull Process process) {
        if (process == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (b.H >= 9) {  // Java 9+: Process.pid() is available
            Long pidValue = (Long) ReflectionUtil.callMethod0(process, "pid");
            if (pidValue == null) e.ayl();
            // The long is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
            return (int) (long) pidValue;
        }
        if (b.F) {
            long phandle = ReflectionUtil.getFieldPrimValue(process, "handle");
            // A zero handle returns 0 without calling Callback, matching the failure result below.
            if (phandle == 0) {
                return 0;
            }
            try {
                return Callback.getProcessId(phandle);
            } catch (Throwable ignored) {
                return 0;
            }
        } else {
            try {
                return (int) ReflectionUtil.getFieldPrimValue(process, "pid");
            } catch (Throwable ignored) {
                return 0;
            }
        }
    }
}

package com.alvero.probes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Reads members of JDK objects that the probes cannot reach by their types. */
final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** Calls the public no-argument method of that name through a public class; null when there is none. */
    static @Nullable Object callMethod0(@NotNull Object target, @NotNull String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            if (!Modifier.isPublic(type.getModifiers())) continue;
            try {
                return type.getMethod(name).invoke(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /** The value of a primitive field, declared by the object's class or a superclass, as a long. */
    static long getFieldPrimValue(@NotNull Object target, @NotNull String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return ((Number) field.get(target)).longValue();
            } catch (NoSuchFieldException ignored) {
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Cannot read field " + name, e);
            }
        }
        throw new IllegalStateException("No field " + name);
    }
}

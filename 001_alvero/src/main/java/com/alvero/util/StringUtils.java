/*
 * Static string helpers in a class that cannot be instantiated.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

public final class StringUtils {
    private StringUtils() {
    }

    @NotNull
    public static String asString(@Nullable Object value) {
        // Null gives an empty string rather than the text "null".
        return value == null ? "" : value.toString();
    }

    public static boolean hasPrefix(@NotNull String text, @NotNull String prefix) {
        // Case-insensitive; a prefix longer than the text gives false instead of throwing.
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}

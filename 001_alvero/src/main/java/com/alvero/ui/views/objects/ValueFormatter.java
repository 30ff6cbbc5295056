package com.alvero.ui.views.objects;

import com.alvero.annotations.NotNull;

/**
 * Text of a primitive value read from a snapshot, given its JVM type letter and its bits (float and
 * double values come as their raw bits).
 */
public final class ValueFormatter {
    private ValueFormatter() {
    }

    @NotNull
    public static String format(char type, long value, boolean quoteChars) {
        switch (type) {
            case 'Z':
                return value != 0 ? "true" : "false";
            case 'C':
                return quoteChars ? "'" + (char) value + "'" : String.valueOf((char) value);
            case 'F':
                return String.valueOf(Float.intBitsToFloat((int) value));
            case 'D':
                return String.valueOf(Double.longBitsToDouble(value));
            default:
                return String.valueOf(value);
        }
    }
}

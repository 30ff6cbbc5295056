/*
 * Reads and writes one boolean, stored as text under a key of the shared Settings, and falls back
 * to a default while the key is unset.
 */
package com.alvero.settings;

import com.alvero.annotations.NotNull;

/**
 * A yes/no value of the settings.
 */
public final class BooleanSetting {
    @NotNull
    private final Settings settings;
    @NotNull
    private final String key;
    private final boolean defaultValue;

    public BooleanSetting(@NotNull Settings settings, @NotNull String key, boolean defaultValue) {
        this.settings = settings;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean get() {
        String value = settings.get(key);
        // Boolean.parseBoolean is true only for "true" in any case, so other stored text reads as
        // false, not as the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void set(boolean value) {
        // Stored as "true" or "false"; Settings.put saves and notifies only when this text differs
        // from what was stored.
        settings.put(key, Boolean.toString(value));
    }
}

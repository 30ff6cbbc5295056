package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.WeakHashMap;

import javax.swing.JComponent;

/**
 * Values attached to components. A component's entry goes away with the component; components
 * without an entry map to the default value.
 */
public final class ComponentMap<V> {
    @NotNull
    private final WeakHashMap<JComponent, V> values = new WeakHashMap<>();
    @Nullable
    private final V defaultValue;

    public ComponentMap(@Nullable V defaultValue) {
        this.defaultValue = defaultValue;
    }

    public V get(@NotNull JComponent component) {
        V value = values.get(component);
        return value != null ? value : defaultValue;
    }

    public void put(@NotNull JComponent component, V value) {
        values.put(component, value);
    }
}

/*
 * Answers data queries for one component. Each key is served by a supplier held in this context's
 * map. A key seen for the first time is resolved by walking up the component's parents through the
 * suppliers ContextRegistry holds, and the result is stored so the walk runs only once per key.
 * ContextQueries builds all of its lookups on getData.
 */
package com.alvero.ui.context;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.PopupMenus;

import java.awt.Container;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * Data context of a component; values are looked up in the component hierarchy and cached per key
 */
public final class ComponentContext {
    @NotNull
    private final HashMap<ContextKey<?>, Supplier<Object>> suppliers = new HashMap<>();

    @NotNull
    private JComponent component;

    public ComponentContext(@NotNull JComponent component) {
        this.component = component;

        // Put as a live supplier, so the point is recomputed on every query instead of being
        // frozen like ancestor results.
        putData(ContextKeys.pointKey, () -> PopupMenus.locationOf(component));
    }

    public @NotNull JComponent getComponent() {
        return component;
    }

    public void setComponent(@NotNull JComponent component) {
        this.component = component;
    }

    public boolean hasData(@NotNull ContextKey<?> key) {
        return getData(key) != null;
    }

    @SuppressWarnings("unchecked")
    public @Nullable <DataType> DataType getData(@NotNull ContextKey<DataType> key) {
        if (suppliers.containsKey(key)) {
            return (DataType)suppliers.get(key).get();
        } else {
            DataType value = findInAncestors(key, component);
            // The value is wrapped in a constant supplier, null included. Later registry changes
            // or setComponent therefore do not alter an answer already given for this key, and
            // hasData caches in the same way.
            putData(key, () -> value);
            return value;
        }
    }

    public @NotNull <DataType> DataType requireData(@NotNull ContextKey<DataType> key) {
        DataType result = getData(key);
        if (result == null) {
            throw new RuntimeException("Cannot query data; key=" + key);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <DataType> void putData(@NotNull ContextKey<DataType> key, @NotNull Supplier<DataType> supplier) {
        suppliers.put(key, (Supplier<Object>) (Supplier<?>) supplier);
    }

    private <DataType> DataType findInAncestors(@NotNull ContextKey<DataType> key, @Nullable JComponent anchor) {
        if (anchor == null) {
            return null;
        }

        SupplierList contextRegistry = ContextRegistry.findRegistry(anchor);
        if (contextRegistry != null) {
            List<? extends Supplier<DataType>> suppliers = contextRegistry.getEntries(key);
            // Newest entries are asked first and the first non-null answer wins: with s1 then s2
            // registered for a key, s2 is asked, and s1 only if s2 yields null.
            for (int i = suppliers.size() - 1; i >= 0; --i) {
                DataType result = suppliers.get(i).get();
                if (result != null) {
                    return result;
                }
            }
        }

        Container parent = anchor.getParent();
        // The walk stops at the first parent that is not a JComponent, such as the window holding
        // a root pane.
        if (!(parent instanceof JComponent jc)) {
            return null;
        }

        return findInAncestors(key, jc);
    }
}

/*
 * Keeps one SupplierList per component in a static ComponentMap, created on first putSupplier, so
 * that ComponentContext can walk up a hierarchy and ask each component's suppliers in turn.
 * Setting entries are stored as a supplier under settingEntriesKey. createContext picks the
 * component a new context starts from, preferring keyboard focus over the given anchor.
 */
package com.alvero.ui.context;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.ComponentMap;
import com.alvero.help.ComponentUtils;
import com.alvero.help.SettingEntry;
import com.alvero.ui.overlay.AppContentPane;
import com.alvero.ui.overlay.AppFrame;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * A registry of the context data suppliers attached to components
 */
public final class ContextRegistry {
    private static final @NotNull ComponentMap<SupplierList> registries = new ComponentMap<>(null);

    public static void addBinding(@NotNull JComponent c, @Nullable SettingEntry entry) {
        if (entry != null) {
            // A null entry registers nothing rather than an empty list.
            addBindings(c, List.of(entry));
        }
    }

    public static void addBindings(@NotNull JComponent c, @NotNull List<? extends SettingEntry> entries) {
        // Each call appends another supplier; earlier ones stay, and lookups ask the newest first.
        putSupplier(c, ContextKeys.settingEntriesKey, () -> entries);
    }

    public static @Nullable SupplierList findRegistry(@NotNull JComponent c) {
        return registries.get(c);
    }

    public static @NotNull SupplierList getOrCreateRegistry(@NotNull JComponent c) {
        SupplierList registry = findRegistry(c);
        if (registry == null) {
            registry = new SupplierList();
            registries.put(c, registry);
        }
        return registry;
    }

    public static <DataType> void putSupplier(@NotNull JComponent c, @NotNull ContextKey<DataType> dataKey, @NotNull Supplier<DataType> supplier) {
        getOrCreateRegistry(c).addEntry(dataKey, supplier);
    }

    public static <DataType> void removeSupplier(@NotNull JComponent c, @NotNull Supplier<DataType> supplier) {
        SupplierList registry = findRegistry(c);
        if (registry != null) {
            // Removes by equals on the supplier across all keys; with no registry for c this does
            // nothing.
            registry.removeEntry(supplier);
        }
    }

    public static @NotNull ComponentContext createContext(@NotNull Component anchor) {
        return new ComponentContext(findContextRoot(anchor));
    }

    public static @NotNull JComponent findContextRoot(@NotNull Component anchor) {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        // The permanent focus owner decides the root whenever it leads to a JComponent, so the
        // anchor only matters when focus yields none.
        JComponent root = ComponentUtils.findAncestor(JComponent.class, focusOwner);
        if (root == null) {
            root = ComponentUtils.findAncestor(JComponent.class, anchor);
        }

        if (root == null) {
            final AppFrame appFrame = ComponentUtils.findAncestor(AppFrame.class, anchor);
            if (appFrame == null) {
                throw new IllegalStateException("Cannot find AppFrame; anchor=" + anchor);
            }

            final AppContentPane appContent = appFrame.getAppContentPane();
            // Last resort: the frame content pane's focus target, or the content pane itself when
            // it has none.
            root = appContent.getFocusTarget();
            if (root == null) {
                root = appContent;
            }
        }

        return root;
    }

    public static @NotNull JComponent findRootComponent(@Nullable AppFrame appFrame, @Nullable Component anchor) {
        if (appFrame == null && anchor == null) {
            Assertions.fail();
        }

        // Unlike findContextRoot, this ignores keyboard focus and falls back to the app frame's
        // content pane.
        JComponent result = ComponentUtils.findAncestor(JComponent.class, anchor);
        if (result == null && appFrame != null) {
            result = appFrame.getAppContentPane();
        }

        if (result == null) {
            Assertions.fail();
        }

        return result;
    }
}

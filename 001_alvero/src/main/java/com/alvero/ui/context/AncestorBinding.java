package com.alvero.ui.context;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ComponentUtils;

import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * Registers a data supplier on a component and, while the component is attached, on its root pane
 */
public final class AncestorBinding<DataType> {
    @Nullable
    private JRootPane rootPane;

    @NotNull
    private final Supplier<DataType> dataSupplier;

    /**
     * The supplier stays on the component itself for its whole lifetime. Only the root-pane copy
     * follows attachment.
     */
    public AncestorBinding(@NotNull JComponent component,
                           @NotNull ContextKey<DataType> key,
                           @NotNull Supplier<DataType> supplier) {
        // supplier on the component itself
        ContextRegistry.putSupplier(component, key, supplier);

        // supplier for the root pane; yields null while the component is not showing
        dataSupplier = () -> {
            if (component.isShowing()) {
                return supplier.get();
            } else {
                return null;
            }
        };

        // Fires with a non-null new value when the component gets an ancestor and with null when
        // it is removed. Each attach adds another entry on the root pane, and a detach removes
        // every one of them there.
        component.addPropertyChangeListener("ancestor", e -> {
            if (e.getNewValue() != null) {
                JRootPane r = ComponentUtils.findAncestor(JRootPane.class, component);
                if (r == null) {
                    // An attached component is expected to sit under a JRootPane.
                    Assertions.fail();
                }
                rootPane = r;
                ContextRegistry.putSupplier(r, key, dataSupplier);
            } else if (rootPane != null) {
                ContextRegistry.removeSupplier(rootPane, dataSupplier);
            }
        });
    }

    @NotNull
    Supplier<DataType> getDataSupplier() {
        return dataSupplier;
    }
}

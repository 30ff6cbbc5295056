/*
 * Stacks added components top to bottom in a vertical box placed in the centre of a DialogPanel,
 * and passes buttons and showing through to that panel.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.ui.action.ActionItem;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Builds a DialogPanel.
 */
public final class DefaultDialogBuilder implements DialogBuilder {
    @NotNull
    private final DialogPanel dialog = new DialogPanel();
    @NotNull
    private final Box content = Box.createVerticalBox();

    public DefaultDialogBuilder() {
        dialog.add(content, BorderLayout.CENTER);
    }

    @NotNull
    @Override
    public ActionItem[] getDefaultButtons() {
        // Only OK, while a new DialogPanel starts with OK and Cancel.
        return new ActionItem[]{dialog.getOkAction()};
    }

    @Override
    public void setButtons(@NotNull ActionItem... buttons) {
        // Replaces the dialog's whole button row.
        dialog.setActions(buttons);
    }

    @Override
    public void add(@NotNull JComponent component) {
        // Left alignment keeps the box's components lined up at its left edge.
        component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        content.add(component);
    }

    @Override
    public void show(@NotNull String title) {
        dialog.showDialog(title);
    }
}

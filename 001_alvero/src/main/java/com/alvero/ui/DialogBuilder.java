package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.ui.action.ActionItem;

import javax.swing.JComponent;

/**
 * Puts a dialog together from components and buttons, then shows it.
 */
public interface DialogBuilder {
    /**
     * The buttons a dialog has unless others are set: OK.
     */
    @NotNull
    ActionItem[] getDefaultButtons();

    void setButtons(@NotNull ActionItem... buttons);

    /**
     * Adds a component below the ones added before.
     */
    void add(@NotNull JComponent component);

    /**
     * Shows the dialog and returns when it is closed.
     */
    void show(@NotNull String title);
}

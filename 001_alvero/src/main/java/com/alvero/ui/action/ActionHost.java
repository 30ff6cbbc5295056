package com.alvero.ui.action;

import com.alvero.annotations.NotNull;

import javax.swing.JComponent;

/**
 * A toolbar action that pops up its own component instead of running when its button is pressed.
 */
public interface ActionHost {
    @NotNull
    JComponent getComponent();
}

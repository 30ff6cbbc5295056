package com.alvero.ui.overlay;

import com.alvero.annotations.Nullable;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The content pane of an AppFrame. Its focus target is where context lookups start when no
 * component has the focus.
 */
public final class AppContentPane extends JPanel {
    @Nullable
    private JComponent focusTarget;

    public AppContentPane() {
        super(new BorderLayout());
    }

    @Nullable
    public JComponent getFocusTarget() {
        return focusTarget;
    }

    public void setFocusTarget(@Nullable JComponent focusTarget) {
        this.focusTarget = focusTarget;
    }
}

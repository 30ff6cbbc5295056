package com.alvero.ui;

import com.alvero.annotations.NotNull;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A banner that holds one component until the user dismisses it; then it leaves the layout.
 */
public class DismissiblePanel<T extends JComponent> extends JPanel {
    public DismissiblePanel() {
        super(new BorderLayout());
    }

    public void setContent(@NotNull T content) {
        removeAll();
        add(content, BorderLayout.CENTER);
        revalidate();
    }

    public void dismiss() {
        setVisible(false);
        Container parent = getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }
}

/*
 * Wraps one component in a border layout, centred, with a small borderless close button on the
 * east side. The button stays hidden until setOnDismiss gets a non-null action, and a click runs
 * whatever action is current at that moment.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds one component, with a close button at its right once an action on dismiss is set.
 */
public class ContainerPanel<T extends JComponent> extends JPanel {
    @NotNull
    private final JButton dismissButton = new JButton("\u00d7");
    @Nullable
    private Runnable onDismiss;

    public ContainerPanel(@NotNull T content) {
        super(new BorderLayout());
        add(content, BorderLayout.CENTER);
        dismissButton.setToolTipText("Close");
        dismissButton.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        dismissButton.setMargin(new Insets(0, 0, 0, 0));
        dismissButton.setContentAreaFilled(false);
        dismissButton.setFocusable(false);
        // Hidden at first because no dismiss action exists yet; only setOnDismiss makes it
        // visible.
        dismissButton.setVisible(false);
        // The field is read on each click, so a later setOnDismiss changes the action without
        // adding a listener.
        dismissButton.addActionListener(e -> {
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        add(dismissButton, BorderLayout.EAST);
    }

    public void setOnDismiss(@Nullable Runnable onDismiss) {
        this.onDismiss = onDismiss;
        dismissButton.setVisible(onDismiss != null);
    }
}

/*
 * Base class for popup panels that stack their children vertically with fixed margins, placing
 * them itself instead of through a layout manager. doLayout places the visible children top to
 * bottom at full width, getPreferredSize sums the child heights plus gaps, and getMinimumSize
 * returns that same size. Subclasses receive the ConnectPanel, read icons through it, and must be
 * built on the event dispatch thread.
 */
package com.alvero.ae.profiling;

import com.alvero.help.IconRegistry;
import com.alvero.contract.Assertions;
import com.alvero.annotations.EventDispatchThread;
import com.alvero.annotations.NotNull;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

public abstract class ControlPanel extends JPanel {
    @NotNull
    public static final String CLEAR_DATA_HINT = "Clear data and continue profiling.";
    private static final int TOP_MARGIN = 10;
    private static final int LEFT_MARGIN = 5;
    private static final int RIGHT_MARGIN = 5;
    private static final int GAP = 20;
    @NotNull
    protected final ConnectPanel context;

    @EventDispatchThread
    protected ControlPanel(@NotNull ConnectPanel context) {
        // A null layout manager leaves all placement to doLayout.
        super(null);
        Assertions.checkEdt();
        if (context == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.context = context;
    }

    /**
     * Fetches the icon registry from the connect panel's main frame and fails at once if it is
     * null.
     */
    @NotNull
    protected IconRegistry getSettings() {
        IconRegistry iconRegistry = context.getMainFrame().getIcons();
        if (iconRegistry == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return iconRegistry;
    }

    protected abstract void populate();

    /**
     * Returning true makes revalidation stop at this panel.
     */
    @Override
    public final boolean isValidateRoot() {
        return true;
    }

    @Override
    public final void doLayout() {
        // Stacks visible children vertically, each stretched to the panel width
        int top = TOP_MARGIN;
        int i = getComponentCount();
        // With a panel width of 300 and visible children 30 and 40 high, the first gets bounds (5,
        // 10, 290, 30) and the second (5, 60, 290, 40); hidden children get empty bounds.
        for (int n = 0; n < i; n++) {
            Component c = getComponent(n);
            if (!c.isVisible()) {
                c.setBounds(0, 0, 0, 0);
            } else {
                Dimension prefSize = c.getPreferredSize();
                c.setBounds(LEFT_MARGIN, top, getWidth() - LEFT_MARGIN - RIGHT_MARGIN, prefSize.height);
                top += prefSize.height + GAP;
            }
        }
    }

    @Override
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public final Dimension getPreferredSize() {
        // Every child is counted here, visible or not: children 30 and 40 high give 30+20+40+20+10
        // = 120 in height, and the width is the widest child plus 10.
        int maxWidth = 0;
        int height = 0;
        for (int n = getComponentCount() - 1; n >= 0; n--) {
            Dimension size = getComponent(n).getPreferredSize();
            maxWidth = Math.max(maxWidth, size.width);
            height += size.height;
            height += GAP;
        }
        return new Dimension(maxWidth + LEFT_MARGIN + RIGHT_MARGIN, height + TOP_MARGIN);
    }
}

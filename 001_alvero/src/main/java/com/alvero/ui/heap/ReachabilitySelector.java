package com.alvero.ui.heap;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.Reachability;
import com.alvero.ui.format.CountFormat;

import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Check boxes choosing the kinds of reachability of objects to include; all are chosen at first.
 */
public final class ReachabilitySelector extends JPanel {
    /**
     * KINDS, TITLES and boxes share one index, and getSelected returns kinds in this order.
     */
    private static final Reachability[] KINDS = {Reachability.STRONG, Reachability.WEAK_OR_SOFT, Reachability.FINALIZER, Reachability.UNREACHABLE};
    private static final String[] TITLES = {"Strong reachable", "Weak/soft reachable", "Pending finalization", "Unreachable"};

    @NotNull
    private final JCheckBox[] boxes = new JCheckBox[KINDS.length];

    public ReachabilitySelector() {
        super(new FlowLayout(FlowLayout.LEFT, 8, 0));
        for (int i = 0; i < KINDS.length; i++) {
            // Every kind starts checked.
            boxes[i] = new JCheckBox(TITLES[i], true);
            add(boxes[i]);
        }
    }

    @NotNull
    public Reachability[] getSelected() {
        ArrayList<Reachability> selected = new ArrayList<>();
        for (int i = 0; i < KINDS.length; i++) {
            if (boxes[i].isSelected()) selected.add(KINDS[i]);
        }
        // Empty when no box is checked.
        return selected.toArray(new Reachability[0]);
    }

    /**
     * Shows how many objects of each kind there are and their shallow size, indexed by
     * Reachability.ordinal().
     */
    public void setCounts(@NotNull int[] counts, @NotNull long[] sizes) {
        for (int i = 0; i < KINDS.length; i++) {
            // The counts arrays are indexed by ordinal, not by box position, so they must be
            // longer than the largest ordinal in KINDS.
            int kind = KINDS[i].ordinal();
            // For example, a count of 1234 with 2048 bytes gives "Unreachable: 1,234 (2.0 KB)".
            boxes[i].setText(TITLES[i] + ": " + CountFormat.format(counts[kind]) + " (" + CountFormat.formatSize(sizes[kind]) + ")");
        }
    }

    public void addChangeListener(@NotNull Runnable listener) {
        // Action events fire on user clicks but not on setSelected calls, so changing the boxes
        // from code runs no listener.
        for (JCheckBox box : boxes) box.addActionListener(e -> listener.run());
    }
}

/*
 * Holds a hint label, a label tied to the heap sampling interval field, the field itself and a
 * bytes suffix in a GridBagLayout; the field is package-visible so AllocationSettings can enable
 * or disable it.
 */
package com.alvero.ae.profiling;

import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.ComponentUtils;
import com.alvero.help.ClipboardUtil;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class HeapSamplingSettingsPanel extends JPanel {
  final JTextField intervalField;

  public HeapSamplingSettingsPanel() {
    super(new GridBagLayout());

    // Seven columns wide; the default interval 131072 is stored only as field text, and this class
    // does no parsing or range check on it.
    intervalField = ClipboardUtil.createTextField(7);
    intervalField.setText(Integer.toString(131072));
    intervalField.setHorizontalAlignment(SwingConstants.RIGHT);

    add(ComponentUtils.createMultilineLabel("The higher the sampling interval, the lower the profiler overhead."),
        new GridConstraints(0, 0, 5, 1, 0, 0, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 0, 10, 0)));
    // createLabel is given the field, linking this label to that input.
    add(ComponentUtils.createLabel("Heap sampling interval: ", intervalField), new GridConstraints(0, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE));
    add(intervalField, new GridConstraints(1, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.HORIZONTAL));
    add(new JLabel(" bytes"), new GridConstraints(2, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE));
  }
}

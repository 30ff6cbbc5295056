/*
 * Builds the classic allocation mode's settings: a minimum size text field and a sampling step
 * spinner placed between labels so the row reads as one sentence, record all objects at or above
 * the size and every N-th smaller one. The controls sit in an inner GridBagLayout panel added with
 * horizontal fill, and both are package-visible so AllocationSettings can enable or disable them.
 */
package com.alvero.ae.profiling;

import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.ComponentUtils;
import com.alvero.help.ClipboardUtil;
import com.alvero.annotations.NotNull;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

final class ObjectSizeSettingsPanel extends JPanel {
  @NotNull final JSpinner sampleSpinner;
  @NotNull final JTextField minSizeField;

  public ObjectSizeSettingsPanel() {
    super(new GridBagLayout());

    JPanel panel = new JPanel(new GridBagLayout());
    add(panel, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.WEST, FillMode.HORIZONTAL));

    minSizeField = ClipboardUtil.createTextField(7);
    // Default threshold 4096, kept as text; no parsing happens here.
    minSizeField.setText(Integer.toString(4096));
    minSizeField.setHorizontalAlignment(SwingConstants.RIGHT);

    // Starts at 10, allows 0 through Integer.MAX_VALUE, and each arrow press moves by 10, e.g. 10
    // to 20.
    sampleSpinner = new JSpinner(new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 10));
    // Width is fixed at 50 while the height stays at the spinner's own preferred height.
    sampleSpinner.setPreferredSize(new Dimension(50, sampleSpinner.getPreferredSize().height));

    panel.add(ComponentUtils.createMultilineLabel("By recording fewer objects you reduce the profiling overhead."),
        new GridConstraints(0, 0, 5, 1, 0, 0, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 0, 10, 0)));

    panel.add(ComponentUtils.createLabel("Record all objects with size \u2265 ", minSizeField),
        new GridConstraints(0, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE));
    panel.add(minSizeField,
        new GridConstraints(1, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.HORIZONTAL));
    panel.add(new JLabel(" bytes and every "),
        new GridConstraints(2, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE));
    panel.add(sampleSpinner,
        new GridConstraints(3, 1, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE));
    panel.add(ComponentUtils.createLabel("-th smaller object", minSizeField),
        new GridConstraints(4, 1, 1, 1, 1, 0, Anchor.WEST, FillMode.NONE));
  }
}

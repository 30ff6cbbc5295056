/*
 * Lays out a title and rows of caption and value in a two-column GridBagLayout grid, with the
 * title spanning both columns in row 0. rows holds the next free grid row, so addRow and
 * addComponent append in call order. alignColumns reads the captions kept for each box to give
 * them one shared width.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.help.Anchor;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.TitleLabel;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A titled group of "caption: value" rows. Each value is exported under its caption.
 */
public class TitledBox extends JPanel {
  @NotNull
  private final String title;
  @NotNull
  private final ArrayList<JLabel> captions = new ArrayList<>();
  /**
   * Row 0 holds the title, so appended rows start at 1.
   */
  private int rows = 1;

  public TitledBox(@NotNull String title) {
    super(new GridBagLayout());
    this.title = title;
    setOpaque(false);
    add(new TitleLabel(title), new GridConstraints(0, 0, 2, 1, 1, 0, Anchor.WEST, FillMode.NONE, new Insets(0, 0, 5, 0)));
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  public void addRow(@NotNull String caption, @NotNull JComponent value) {
    JLabel label = new JLabel(caption);
    captions.add(label);
    // The caption is stored on the value component, which is how the value gets its export label.
    ClipboardUtil.EXPORT_LABEL.set(value, caption);
    add(label, new GridConstraints(0, rows, 1, 1, 0, 0, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 0, 3, 10)));
    add(value, new GridConstraints(1, rows, 1, 1, 1, 0, Anchor.NORTHWEST, FillMode.HORIZONTAL, new Insets(0, 0, 3, 0)));
    rows++;
  }

  public void addComponent(@NotNull JComponent component) {
    // A full-width component spans both columns and takes up the next row, just as a caption and
    // value pair does.
    add(component, new GridConstraints(0, rows++, 2, 1, 1, 0, Anchor.WEST, FillMode.HORIZONTAL, new Insets(0, 0, 3, 0)));
  }

  /**
   * Gives the caption columns of the boxes one width, so boxes placed one above the other line up.
   */
  public static void alignColumns(@NotNull TitledBox... boxes) {
    // Works in two passes: first it finds the widest preferred caption width over all boxes, then
    // it gives every caption that width while keeping its own height. If there are no captions,
    // nothing changes.
    int width = 0;
    for (TitledBox box : boxes) {
      for (JLabel caption : box.captions) {
        width = Math.max(width, caption.getPreferredSize().width);
      }
    }
    for (TitledBox box : boxes) {
      for (JLabel caption : box.captions) {
        caption.setPreferredSize(new Dimension(width, caption.getPreferredSize().height));
      }
    }
  }
}

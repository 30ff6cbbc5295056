package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.Anchor;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.Spacing;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Text, icons and components stacked in lines from the top; an icon starts a line that the next
 * text ends, as in a bulleted list.
 */
public class InfoPanel extends JPanel {
  private int rows;
  private int pendingGap;
  @Nullable
  private JPanel line;

  public InfoPanel() {
    super(new GridBagLayout());
    setOpaque(false);
  }

  /**
   * The text, which may have several lines, ends the current line.
   */
  @NotNull
  public InfoPanel addText(@NotNull String text) {
    JComponent label = ComponentUtils.createMultilineLabel(text);
    if (line != null) {
      line.add(label);
      line = null;
    }
    else {
      addLine(label);
    }
    return this;
  }

  @NotNull
  public InfoPanel addIcon(@NotNull Icon icon) {
    currentLine().add(new JLabel(icon));
    return this;
  }

  /**
   * Space after the icon of the current line, or above the next line when no line is open.
   */
  @NotNull
  public InfoPanel addGap(@NotNull Spacing spacing) {
    if (line != null) {
      line.add(Box.createHorizontalStrut(spacing.size));
    }
    else {
      pendingGap += spacing.size;
    }
    return this;
  }

  /**
   * An empty line.
   */
  @NotNull
  public InfoPanel addGap() {
    return addVerticalSpace(1.0);
  }

  /**
   * Space of the given number of text lines above the next line.
   */
  @NotNull
  public InfoPanel addVerticalSpace(double lines) {
    line = null;
    pendingGap += (int) Math.round(lines * getFontMetrics(getFont()).getHeight());
    return this;
  }

  @NotNull
  public InfoPanel addComponent(@NotNull JComponent component) {
    line = null;
    addLine(component);
    return this;
  }

  /**
   * Replaces everything shown with the component.
   */
  public void setContent(@NotNull JComponent content) {
    removeAll();
    rows = 0;
    pendingGap = 0;
    line = null;
    addLine(content);
    revalidate();
    repaint();
  }

  @NotNull
  private JPanel currentLine() {
    if (line == null) {
      line = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      line.setOpaque(false);
      addLine(line);
    }
    return line;
  }

  private void addLine(@NotNull JComponent component) {
    add(component, new GridConstraints(0, rows++, 1, 1, 1, 0, Anchor.NORTHWEST, FillMode.NONE, new Insets(pendingGap, 0, 0, 0)));
    pendingGap = 0;
  }
}

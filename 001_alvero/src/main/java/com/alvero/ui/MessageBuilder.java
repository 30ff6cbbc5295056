/*
 * Puts labels and link components side by side, without gaps, in one FlowLayout panel. toComponent
 * wraps that panel in a GridBagLayout view, whose default constraints center it both ways.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A one-line message of text and links, shown centered in the view it fills.
 */
public final class MessageBuilder {
  @NotNull
  private final JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

  public MessageBuilder() {
    line.setOpaque(false);
  }

  @NotNull
  public MessageBuilder appendText(@NotNull String text) {
    line.add(new JLabel(text));
    return this;
  }

  @NotNull
  public MessageBuilder appendLink(@NotNull JComponent link) {
    line.add(link);
    return this;
  }

  @NotNull
  public JComponent toComponent() {
    // Every call makes a new view but adds the same line panel. A Swing component has only one
    // parent, so a second call moves the line into the newer view.
    JPanel view = new JPanel(new GridBagLayout());
    view.add(line);
    return view;
  }
}

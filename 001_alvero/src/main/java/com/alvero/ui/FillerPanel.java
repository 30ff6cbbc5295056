package com.alvero.ui;

import javax.swing.JPanel;

/**
 * An empty transparent panel that takes the space its layout gives it.
 */
public class FillerPanel extends JPanel {
  public FillerPanel() {
    setOpaque(false);
  }
}

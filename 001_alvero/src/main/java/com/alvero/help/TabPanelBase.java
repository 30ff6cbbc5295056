package com.alvero.help;

import com.alvero.annotations.NotNull;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows one of its cards at a time; cards are found by their key.
 */
public class TabPanelBase extends JPanel {
  @NotNull
  private final CardLayout cards = new CardLayout();

  public TabPanelBase() {
    setLayout(cards);
  }

  protected void addCard(@NotNull String key, @NotNull JComponent card) {
    add(card, key);
  }

  protected void showCard(@NotNull String key) {
    cards.show(this, key);
  }
}

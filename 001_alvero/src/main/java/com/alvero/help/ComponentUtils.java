package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.MultilineLabel;
import com.alvero.util.RichText;

import java.awt.Component;
import java.awt.LayoutManager;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Creating and looking up components. Captions may carry a mnemonic as a trailing "{c}".
 */
public final class ComponentUtils {
  private ComponentUtils() {
  }

  /**
   * The component itself or its nearest ancestor of the given type.
   */
  @Nullable
  public static <T> T findAncestor(@NotNull Class<T> type, @Nullable Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
    }
    return null;
  }

  public static void requestFocus(@NotNull Component component) {
    if (!component.requestFocusInWindow()) {
      component.requestFocus();
    }
  }

  @NotNull
  public static JPanel createPanel(@NotNull LayoutManager layout) {
    JPanel panel = new JPanel(layout);
    panel.setOpaque(false);
    return panel;
  }

  @NotNull
  public static JLabel createLabel(@NotNull String text) {
    return createLabel(text, null);
  }

  /**
   * A label whose mnemonic moves focus to the labelled component. Line breaks are kept.
   */
  @NotNull
  public static JLabel createLabel(@NotNull String text, @Nullable Component labelFor) {
    RichText caption = RichText.parse(text);
    JLabel label = new JLabel(toHtml(caption.getText()));
    label.setDisplayedMnemonic(caption.getMnemonic());
    label.setLabelFor(labelFor);
    return label;
  }

  @NotNull
  public static MultilineLabel createMultilineLabel(@NotNull String text) {
    return new MultilineLabel(text);
  }

  @NotNull
  public static JRadioButton createRadioButton(@NotNull String text) {
    RichText caption = RichText.parse(text);
    JRadioButton button = new JRadioButton(caption.getText());
    button.setMnemonic(caption.getMnemonic());
    return button;
  }

  @NotNull
  public static JCheckBox checkBox(@NotNull String text) {
    RichText caption = RichText.parse(text);
    JCheckBox box = new JCheckBox(caption.getText());
    box.setMnemonic(caption.getMnemonic());
    return box;
  }

  /**
   * How far from the button's left edge its text starts, past the check mark or radio circle.
   */
  public static int getTextOffset(@NotNull AbstractButton button) {
    Icon icon = button.getIcon();
    if (icon == null) {
      icon = UIManager.getIcon(button instanceof JCheckBox ? "CheckBox.icon" : "RadioButton.icon");
    }
    int iconWidth = icon != null ? icon.getIconWidth() : 0;
    return button.getInsets().left + iconWidth + button.getIconTextGap();
  }

  /**
   * The text without leading and trailing blanks.
   */
  @NotNull
  public static String getText(@NotNull JTextComponent component) {
    return component.getText().trim();
  }

  /**
   * The value with the text being typed committed, if it parses.
   */
  @NotNull
  public static Object getSpinnerValue(@NotNull JSpinner spinner) {
    try {
      spinner.commitEdit();
    }
    catch (ParseException ignored) {
      // the last valid value stays
    }
    return spinner.getValue();
  }

  @NotNull
  private static String toHtml(@NotNull String text) {
    if (text.indexOf('\n') < 0) {
      return text;
    }
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return "<html>" + escaped.replace("\n", "<br>") + "</html>";
  }
}

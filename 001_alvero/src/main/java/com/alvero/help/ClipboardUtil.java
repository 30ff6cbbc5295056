package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionToolbar;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.util.MessageDialogs;
import com.alvero.util.logging.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * The clipboard, plus the small factories and helpers that views share.
 */
public final class ClipboardUtil {
  /**
   * The caption a value component is exported under, e.g. "Used:" in a summary box.
   */
  @NotNull
  public static final ExportLabel EXPORT_LABEL = new ExportLabel();

  private ClipboardUtil() {
  }

  public static void copyText(@NotNull String text) {
    StringSelection selection = new StringSelection(text);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }

  /**
   * Binds Ctrl+C on the component to its transfer handler's copy.
   */
  public static void installClipboardActions(@NotNull JComponent component) {
    Object key = TransferHandler.getCopyAction().getValue(Action.NAME);
    component.getActionMap().put(key, TransferHandler.getCopyAction());
    component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), key);
  }

  /**
   * Runs the action on the root, if it is a JComponent, and on every JComponent inside it.
   */
  public static void forEachComponent(@NotNull Component root, @NotNull Consumer<JComponent> action) {
    if (root instanceof JComponent) {
      action.accept((JComponent) root);
    }
    if (root instanceof Container) {
      for (Component child : ((Container) root).getComponents()) {
        forEachComponent(child, action);
      }
    }
  }

  /**
   * Lays the component out again and repaints it after its content changed.
   */
  public static void update(@NotNull JComponent component) {
    component.revalidate();
    component.repaint();
  }

  /**
   * Scrolls the selected row of a table or tree into view.
   */
  public static void scrollToSelection(@NotNull JComponent view) {
    if (view instanceof JTable table) {
      int row = table.getSelectedRow();
      if (row >= 0) {
        Rectangle cell = table.getCellRect(row, 0, true);
        table.scrollRectToVisible(cell);
      }
    }
    else if (view instanceof JTree tree) {
      if (tree.getSelectionPath() != null) {
        tree.scrollPathToVisible(tree.getSelectionPath());
      }
    }
  }

  /**
   * For CompletableFuture.exceptionally: logs the failure and shows it, and the stage completes
   * with null.
   */
  @NotNull
  public static <T> Function<Throwable, T> reportFailure() {
    return e -> {
      Log.error("Background task failed", e);
      SwingUtilities.invokeLater(() -> MessageDialogs.showError("The operation failed: " + e.getMessage()));
      return null;
    };
  }

  /**
   * A button that drops down a menu of the group's actions.
   */
  @NotNull
  public static JButton createButton(@NotNull String text, @NotNull ActionGroup group) {
    JButton button = new JButton(text);
    button.addActionListener(e -> {
      JPopupMenu menu = new JPopupMenu();
      PopupMenus.populate(menu, group, ContextRegistry.createContext(button));
      menu.show(button, 0, button.getHeight());
    });
    return button;
  }

  /**
   * The component with a column of buttons for the group's actions on its right, gap pixels away.
   */
  @NotNull
  public static JComponent addToolbar(@NotNull JComponent component, int gap, @NotNull ActionGroup group) {
    JPanel panel = new JPanel(new BorderLayout(gap, 0));
    panel.setOpaque(false);
    panel.add(component, BorderLayout.CENTER);
    panel.add(new ActionToolbar(group, SwingConstants.VERTICAL), BorderLayout.EAST);
    return panel;
  }

  @NotNull
  public static JTextField createTextField() {
    return new JTextField();
  }

  @NotNull
  public static JTextField createTextField(int columns) {
    return new JTextField(columns);
  }

  @NotNull
  public static JTextArea createTextArea(int rows, int columns) {
    return new JTextArea(rows, columns);
  }

  @NotNull
  public static <T> TypedComboBox<T> createComboBox(@NotNull T[] items) {
    return new TypedComboBox<>(items);
  }

  @NotNull
  public static TitleLabel createSectionTitle(@NotNull String title) {
    return new TitleLabel(title);
  }

  /**
   * The message centered in an otherwise empty panel, for a view with nothing to show.
   */
  @NotNull
  public static JComponent createMessagePanel(@NotNull String message) {
    JLabel label = new JLabel(message, SwingConstants.CENTER);
    label.setForeground(UIManager.getColor("Label.disabledForeground"));
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(label);
    return panel;
  }

  /**
   * The hint lines under the button, aligned with the button's text.
   */
  public static void addHint(@NotNull PanelBuilder builder, @NotNull AbstractButton button, @NotNull String[] lines) {
    builder.addText(String.join("\n", lines)).setIndent(ComponentUtils.getTextOffset(button));
  }

  /**
   * The text that a component carries under this key.
   */
  public static final class ExportLabel {
    private ExportLabel() {
    }

    @Nullable
    public String get(@NotNull JComponent component) {
      return (String) component.getClientProperty(this);
    }

    public void set(@NotNull JComponent component, @Nullable String label) {
      component.putClientProperty(this, label);
    }
  }
}

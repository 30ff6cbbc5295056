/*
 * Builds a bar panel of help buttons gathered from the visible components of the enclosing root
 * pane. A one-second Swing timer and settings changes both call refresh. Refresh applies the
 * visibility setting and, only while the bar is on screen, rebuilds the buttons. The outer
 * container starts the timer and registers the settings observer when it joins a displayed
 * hierarchy, and undoes both when it leaves. Dismissing the bar turns the setting off and shows a
 * five-second notice on how to restore it.
 */
package com.alvero.help;

import com.alvero.help.laf.paint.ColoredBorder;
import com.alvero.help.laf.paint.IconEffect;
import com.alvero.ui.notification.Notification;
import com.alvero.help.notification.Notifier;
import com.alvero.ui.notification.Severity;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.context.SupplierList;
import com.alvero.settings.HelpSettings;
import com.alvero.settings.SettingsObserver;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class HelpBar {
  @NotNull
  private final HelpSettings settings;
  @NotNull
  private final IconRegistry model;
  @NotNull
  private final Notifier notifier;

  @NotNull
  private final Timer refreshTimer;

  @NotNull
  private final JPanel container;
  @NotNull
  private final ContainerPanel<JComponent> barPanel;
  @NotNull
  private final JPanel itemsPanel;

  /**
   * Holds the entries last laid out. It stays null until the first rebuild, so that first
   * comparison never matches and the panel is always populated once.
   */
  @Nullable
  private ArrayList<SettingEntry> shownItems;

  public HelpBar(@NotNull HelpSettings settings, @NotNull IconRegistry model, @NotNull Notifier notifier) {
    this.settings = settings;
    this.model = model;
    this.notifier = notifier;

    itemsPanel = ComponentUtils.createPanel(new GridBagLayout());

    // The background is set again after super.updateUI, so each look-and-feel update keeps the
    // panel color.
    barPanel = new ContainerPanel<JComponent>(itemsPanel) {
      @Override
      public void updateUI() {
        super.updateUI();
        setBackground(IconEffect.PANEL.color);
      }
    };
    // Draws only a one-pixel top edge, which separates the bar from the content above it.
    barPanel.setBorder(new ColoredBorder(IconEffect.BORDER_COLOR, 1,0,0,0));
    barPanel.setOnDismiss(() -> {
      settings.setHelpBarVisible(false);
      Notification reappear = new Notification(Severity.INFO);
      reappear.setDuration(5000);
      reappear.setMessage("To show the Help Bar again use <b>Settings | Show Help Bar</b>");
      this.notifier.show(reappear);
    });

    // The timer is not started here. It runs only between addNotify and removeNotify, so a
    // detached bar does not keep polling.
    refreshTimer = new Timer(1000, (e) -> refresh());

    container = new JPanel(new BorderLayout()) {
      @NotNull
      private final SettingsObserver listener = new SettingsListener();

      @Override
      public final void addNotify() {
        // The observer and timer are attached only after the peer exists. They are detached in the
        // reverse order before super.removeNotify.
        super.addNotify();
        settings.addObserver(listener);
        refreshTimer.start();
      }

      @Override
      public final void removeNotify() {
        refreshTimer.stop();
        settings.removeObserver(listener);
        super.removeNotify();
      }
    };

    container.add(barPanel, BorderLayout.CENTER);

    // This applies the visibility setting immediately. The items are not built yet, because the
    // new container is not showing.
    refresh();
  }

  @NotNull
  public JPanel getPanel() {
    return container;
  }

  private void refresh() {
    boolean helpBarVisible = settings.isHelpBarVisible();
    barPanel.setVisible(helpBarVisible);

    if (container.isShowing()) {
      rebuildItems();
    }
  }

  private void rebuildItems() {
    // This local map shadows the settings field and maps each entry to the on-screen position of
    // the component that supplied it.
    HashMap<SettingEntry, Point> settings = new HashMap<>();

    Container rootPane = ComponentUtils.findAncestor(JRootPane.class, container);
    if (rootPane == null) {
      return;
    }

    // Every component under the root pane is visited. Hidden ones and ones without a context
    // registry are skipped.
    ClipboardUtil.forEachComponent(rootPane, (into) -> {
      if (!into.isShowing()) {
        return;
      }

      SupplierList registry = ContextRegistry.findRegistry(into);
      if (registry == null) {
        return;
      }

      for (Supplier<List<? extends SettingEntry>> entries : registry.getEntries(ContextKeys.settingEntriesKey)) {
        // Position relative to the root pane, used to order the entries top to bottom.
        Point converted = SwingUtilities.convertPoint(into, 0, 0, rootPane);

        for (SettingEntry entry : entries.get()) {
          // An entry found more than once keeps only one position.
          settings.put(entry, converted);
        }
      }
    });

    // Removes the placeholder entry so it never becomes a button.
    settings.remove(SettingEntry.EMPTY);

    // Sort
    ArrayList<SettingEntry> items = new ArrayList<>(settings.keySet());
    // Entries are ordered by the y coordinate of their source component. Entries with equal y keep
    // the HashMap's arbitrary order, which can differ between rebuilds.
    items.sort(Comparator.comparingInt((de) -> settings.get(de).y));

    // Keep the current panel if nothing changed.
    if (items.equals(shownItems)) {
      return;
    }
    // Reached only when the set or order changed. A list with the same entries in the same order
    // returns earlier and leaves the existing buttons in place.
    shownItems = items;

    // Remove old components.
    itemsPanel.removeAll();

    // Populate the new ones.
    int y = 0;

    for (SettingEntry item : shownItems) {
      JComponent c = HelpButtons.create(item.key, model.helpSmallIcon, item.value);
      // The grid index y grows by one per item, so each button gets its own cell. The trailing gap
      // is two scaled text lines.
      itemsPanel.add(c, new GridConstraints(y++, 0, 1, 1, 0.0, 1.0, Anchor.WEST, FillMode.BOTH, new Insets(0, 0, 0, Spacing.scaleLine(2.0))));
    }

    // Squeeze items
    itemsPanel.add(new JLabel(), new GridConstraints(y, 0, 1, 1, 1.0, 1.0, Anchor.EAST, FillMode.NONE));

    // Needed after removeAll and add, or the panel would keep its old layout and pixels.
    itemsPanel.revalidate();
    itemsPanel.repaint();
  }

  private class SettingsListener implements SettingsObserver {
    @Override
    public void onSettingsChanged() {
      // A settings change refreshes at once instead of waiting up to a second for the timer.
      refresh();
    }
  }
}

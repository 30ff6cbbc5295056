/*
 * Places a view beside or under a pane of detail tabs and keeps the shown tab in step with the
 * first TreeTable found inside the view. A selection change on that table and a tab switch both
 * call update. update builds a context on the table, or on the view when no table exists, and asks
 * the shown tab whether it applies. It then shows the tab's empty message, passes the context to a
 * kept view, or builds a new view.
 */
package com.alvero.ui.tabs;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ClipboardUtil;
import com.alvero.layout.TabLayout;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.tree.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * A view with detail tabs: the shown tab is built again from the context of the view's table each
 * time the table's selection changes, or given that context when it keeps its view.
 */
public final class TabbedPanel {
  @NotNull private final JComponent main;
  @NotNull private final List<? extends DetailTab> tabs;
  @NotNull private final JComponent[] views;
  @NotNull private final JTabbedPane tabPane = new JTabbedPane();
  @NotNull private final JSplitPane split;
  @Nullable private TreeTable<?> table;

  public TabbedPanel(@NotNull JComponent main, @NotNull List<? extends DetailTab> tabs, @NotNull TabLayout layout) {
    this.main = main;
    // Unavailable tabs are dropped here, so the tab pane's indices, this.tabs and views all line
    // up.
    this.tabs = tabs.stream().filter(DetailTab::isAvailable).toList();
    views = new JComponent[this.tabs.size()];
    for (DetailTab tab : this.tabs) {
      tabPane.addTab(tab.getTitle(), null, ClipboardUtil.createMessagePanel(tab.getEmptyMessage()), tab.getDescription());
    }
    split = new JSplitPane(layout == TabLayout.RIGHT ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT, main, tabPane);
    // The view gets 60% of any extra space when the split pane is resized.
    split.setResizeWeight(0.6);
    table = findTable(main);
    if (table != null) {
      table.addSelectionListener(this::update);
    }
    tabPane.addChangeListener(e -> update());
  }

  @NotNull
  public JComponent getComponent() {
    return split;
  }

  /**
   * Builds the shown tab from the table's current selection.
   */
  public void update() {
    int index = tabPane.getSelectedIndex();
    // The selected index is negative only when the pane has no tabs.
    if (index < 0) {
      return;
    }
    DetailTab tab = tabs.get(index);
    ComponentContext context = new ComponentContext(table != null ? table : main);
    // A tab that stops applying loses its cached view, so it is built fresh when it applies again.
    if (!tab.isApplicable(context)) {
      views[index] = null;
      tabPane.setComponentAt(index, ClipboardUtil.createMessagePanel(tab.getEmptyMessage()));
    } else if (tab.isAlwaysVisible() && views[index] != null) {
      tab.publishSelection(context);
    } else {
      views[index] = tab.createView(context);
      tabPane.setComponentAt(index, views[index]);
    }
  }

  @Nullable
  private static TreeTable<?> findTable(@NotNull Component component) {
    if (component instanceof TreeTable<?> found) {
      return found;
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        TreeTable<?> found = findTable(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}

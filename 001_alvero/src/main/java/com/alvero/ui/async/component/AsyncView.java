package com.alvero.ui.async.component;

import com.alvero.annotations.NotNull;
import com.alvero.ui.TabBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.view.TreeView;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The component of a view whose content is computed in the background.
 */
public class AsyncView extends JPanel {
  protected AsyncView(@NotNull JComponent view) {
    super(new BorderLayout());
    add(view, BorderLayout.CENTER);
  }

  /**
   * A view whose content is a tree table.
   */
  @NotNull
  public static <T> TreeViewAdapter<T> wrapTreeView(@NotNull TabBase view) {
    return new TreeViewAdapter<>(view);
  }

  public static final class TreeViewAdapter<T> extends AsyncView implements TreeView<T> {
    @NotNull private final TabBase view;

    TreeViewAdapter(@NotNull TabBase view) {
      super(view);
      this.view = view;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return this;
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public TreeTable<T> getTable() {
      return (TreeTable<T>) view.getContent();
    }
  }
}

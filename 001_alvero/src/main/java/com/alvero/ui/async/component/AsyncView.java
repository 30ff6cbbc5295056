package com.alvero.ui.async.component;

import com.alvero.annotations.NotNull;
import com.alvero.ui.TabBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.view.TreeView;

import java.awt.BorderLayout;
import java.util.function.Consumer;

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
   * A view that shows what the model makes of each input it is given.
   */
  @NotNull
  public static <T> ModelView<T> wrap(@NotNull Model<T> model) {
    return new ModelView<>(model);
  }

  /**
   * Makes its component show an input; called on the event dispatch thread.
   */
  public interface Model<T> extends Consumer<T> {
    @NotNull
    JComponent getComponent();
  }

  public static final class ModelView<T> extends AsyncView implements Consumer<T> {
    @NotNull private final Model<T> model;

    ModelView(@NotNull Model<T> model) {
      super(model.getComponent());
      this.model = model;
    }

    @Override
    public void accept(@NotNull T input) {
      model.accept(input);
      revalidate();
      repaint();
    }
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

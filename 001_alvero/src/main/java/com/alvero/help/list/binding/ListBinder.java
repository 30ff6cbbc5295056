package com.alvero.help.list.binding;

import com.alvero.annotations.NotNull;
import com.alvero.help.list.SortableList;
import com.alvero.ui.tree.TreeModelBase;

/**
 * Keeps a list in step with another one.
 */
public final class ListBinder<E> {
  public enum Mode {
    /**
     * The target reloads whenever the source does, so it holds the same elements.
     */
    EQUALS
  }

  @NotNull private final SortableList<E> source;
  @NotNull private final SortableList<E> target;
  @NotNull private final Mode mode;

  public ListBinder(@NotNull SortableList<E> source, @NotNull SortableList<E> target, @NotNull Mode mode) {
    this.source = source;
    this.target = target;
    this.mode = mode;
  }

  public void bind() {
    if (mode == Mode.EQUALS) {
      source.addListener(new TreeModelBase.Listener() {
        @Override
        public void treeReloaded() {
          target.reload();
        }

        @Override
        public void nodeChanged(@NotNull Object node) {
          target.nodeChanged(target.unwrap(node));
        }
      });
    }
  }
}

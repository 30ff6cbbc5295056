package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.Slot;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

import javax.swing.JComponent;

/**
 * Undoes the last change a component registered an undo for.
 */
public final class UndoAction extends ActionItem {
  public interface Undoable {
    boolean canUndo();

    void undo();
  }

  /**
   * The undo of each component that has one.
   */
  @NotNull public static final Slot<Undoable> undoables = new Slot<>();

  @Nullable private JComponent component;

  /**
   * The component whose undo runs when the context's own component has none.
   */
  public void setComponent(@NotNull JComponent component) {
    this.component = component;
  }

  @Nullable
  private Undoable findUndoable(@NotNull ComponentContext context) {
    Undoable undoable = undoables.get(context.getComponent());
    if (undoable == null && component != null) {
      undoable = undoables.get(component);
    }
    return undoable;
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    Undoable undoable = findUndoable(context);
    if (undoable != null && undoable.canUndo()) {
      undoable.undo();
    }
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    Undoable undoable = findUndoable(context);
    setEnabled(undoable != null && undoable.canUndo());
  }
}

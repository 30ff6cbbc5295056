package com.alvero.ui.table;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.StyledCell;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.TreeTable;

/**
 * What a column shows for a row: it fills its cell for one row value at a time.
 */
public abstract class DataProvider<T> {
  public enum Alignment { LEFT, RIGHT }

  @NotNull private final StyledCell cell = new StyledCell();
  @NotNull private Alignment alignment = Alignment.LEFT;

  /**
   * Resets the cell and fills it for event.value.
   */
  public abstract void fill(@NotNull ChangeEvent<? extends T> event);

  /**
   * The value a column's own Swing renderer gets for the row.
   */
  @Nullable
  public Object getCellValue(@NotNull T row) {
    return row;
  }

  /**
   * Called when the user follows a link of the cell of item.
   */
  protected void activate(@NotNull TreeTable<?> table, @NotNull T item) {
  }

  public final void fireActivate(@NotNull TreeTable<?> table, @NotNull T item) {
    activate(table, item);
  }

  @NotNull
  public final StyledCell getCell() {
    return cell;
  }

  public void setAlignment(@NotNull Alignment alignment) {
    this.alignment = alignment;
  }

  @NotNull
  public Alignment getAlignment() {
    return alignment;
  }
}

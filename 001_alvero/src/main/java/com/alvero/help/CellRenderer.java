package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.table.DataProvider;
import com.alvero.ui.tree.ChangeEvent;

import javax.swing.Icon;

/**
 * A column's cell written as styled text: render appends the pieces for one row.
 */
public abstract class CellRenderer<T> extends DataProvider<T> implements HyperlinkHandler {
  protected abstract void render(@NotNull ChangeEvent<? extends T> event);

  @Override
  public final void fill(@NotNull ChangeEvent<? extends T> event) {
    getCell().reset();
    render(event);
  }

  @Override
  @NotNull
  public HyperlinkHandler appendText(@NotNull String text) {
    return getCell().appendText(text);
  }

  @Override
  @NotNull
  public HyperlinkHandler appendStyled(@NotNull String text, @NotNull Colors style) {
    return getCell().appendStyled(text, style);
  }

  @Override
  @NotNull
  public HyperlinkHandler appendIcon(@Nullable Icon icon) {
    return getCell().appendIcon(icon);
  }

  @Override
  @NotNull
  public HyperlinkHandler appendGap(@NotNull Spacing gap) {
    return getCell().appendGap(gap);
  }

  /**
   * Makes the text appended last a link; following it calls activate for the row.
   */
  public void appendLink(@Nullable String tip) {
    getCell().setLink(tip);
  }

  public int getItemCount() {
    return getCell().getItemCount();
  }
}

package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.table.DataProvider;
import com.alvero.ui.tree.ChangeEvent;

/**
 * A column of numbers: update sets the value of one row. Without allowNegative a negative value
 * means "no value" and leaves the cell empty; with it, positive values get a "+".
 */
public abstract class LongSink<T> extends DataProvider<T> {
  private final boolean allowNegative;
  private long value;
  @Nullable private String text;
  private boolean highlight;
  @NotNull private Colors style = Colors.NORMAL;

  protected LongSink() {
    this(false);
  }

  protected LongSink(boolean allowNegative) {
    this.allowNegative = allowNegative;
    setAlignment(Alignment.RIGHT);
  }

  protected abstract void update(@NotNull T row);

  public void setValue(long value) {
    this.value = value;
    this.text = null;
  }

  /**
   * The value sorts and exports as value but shows as text.
   */
  public void setText(long value, @NotNull String text, boolean highlight) {
    this.value = value;
    this.text = text;
    this.highlight = highlight;
  }

  public void setStyle(@NotNull Colors style) {
    this.style = style;
  }

  protected long getValue() {
    return value;
  }

  @Override
  public final void fill(@NotNull ChangeEvent<? extends T> event) {
    compute(event.value);
    getCell().reset();
    getCell().appendStyled(formatValue(), highlight ? Colors.HIGHLIGHT : style);
  }

  @Override
  @NotNull
  public Object getCellValue(@NotNull T row) {
    compute(row);
    return value;
  }

  /**
   * The text of the value last set.
   */
  @NotNull
  protected String formatValue() {
    if (text != null) {
      return text;
    }
    if (value < 0 && !allowNegative) {
      return "";
    }
    return allowNegative && value > 0 ? "+" + CountFormat.format(value) : CountFormat.format(value);
  }

  private void compute(@NotNull T row) {
    value = 0;
    text = null;
    highlight = false;
    style = Colors.NORMAL;
    update(row);
  }
}

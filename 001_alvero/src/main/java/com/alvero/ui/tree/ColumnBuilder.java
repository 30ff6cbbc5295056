package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.table.DataProvider;

import java.util.Comparator;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One column of a tree table: its title, tooltip, the provider of its cells, the order it sorts rows
 * in and its initial width and visibility. Built by a constructor or by create(title) and the
 * chained setters.
 */
public final class ColumnBuilder<T> {
  @NotNull final String title;
  @Nullable String description;
  @Nullable Comparator<? super T> comparator;
  @Nullable DataProvider<? super T> provider;
  @Nullable TableCellRenderer renderer;
  @Nullable TableCellEditor editor;
  @Nullable ColumnKind kind;
  int width;
  int weight;
  boolean defaultSort;
  public boolean visible = true;

  public ColumnBuilder(@NotNull String title, @Nullable Comparator<? super T> comparator,
                       @NotNull DataProvider<? super T> provider) {
    this(title, comparator, provider, null, null);
  }

  public ColumnBuilder(@NotNull String title, @Nullable Comparator<? super T> comparator,
                       @NotNull DataProvider<? super T> provider, @Nullable String description) {
    this(title, comparator, provider, description, null);
  }

  public ColumnBuilder(@NotNull String title, @Nullable Comparator<? super T> comparator,
                       @NotNull DataProvider<? super T> provider, @Nullable String description,
                       @Nullable ColumnKind kind) {
    this.title = title;
    this.comparator = comparator;
    this.provider = provider;
    this.description = description;
    this.kind = kind;
    if (kind == ColumnKind.VALUE) {
      provider.setAlignment(DataProvider.Alignment.RIGHT);
    }
  }

  private ColumnBuilder(@NotNull String title) {
    this.title = title;
  }

  @NotNull
  public static <T> ColumnBuilder<T> create(@NotNull String title) {
    return new ColumnBuilder<>(title);
  }

  @NotNull
  public ColumnBuilder<T> description(@Nullable String description) {
    this.description = description;
    return this;
  }

  @NotNull
  public ColumnBuilder<T> withWidth(int width) {
    this.width = width;
    return this;
  }

  /**
   * Share of the extra width the column takes when the table is resized.
   */
  @NotNull
  public ColumnBuilder<T> weight(int weight) {
    this.weight = weight;
    return this;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <U extends T> ColumnBuilder<U> value(@NotNull DataProvider<? super U> provider) {
    ColumnBuilder<U> self = (ColumnBuilder<U>) this;
    self.provider = provider;
    return self;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <U extends T> ColumnBuilder<U> comparator(@Nullable Comparator<? super U> comparator) {
    ColumnBuilder<U> self = (ColumnBuilder<U>) this;
    self.comparator = comparator;
    return self;
  }

  /**
   * A Swing renderer that paints the cells from the provider's cell value instead of the provider.
   */
  @NotNull
  public ColumnBuilder<T> renderer(@Nullable TableCellRenderer renderer) {
    this.renderer = renderer;
    return this;
  }

  /**
   * Edits the cells the model lets be edited (TreeModelBase.canSelect); the value goes to
   * TreeModelBase.setNodeValue.
   */
  @NotNull
  public ColumnBuilder<T> listener(@Nullable TableCellEditor editor) {
    this.editor = editor;
    return this;
  }

  @NotNull
  public ColumnBuilder<T> visible(boolean visible) {
    this.visible = visible;
    return this;
  }

  /**
   * The model sorts by this column until another one is chosen.
   */
  @NotNull
  public ColumnBuilder<T> defaultSort(boolean defaultSort) {
    this.defaultSort = defaultSort;
    return this;
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  @Nullable
  public String getDescription() {
    return description;
  }

  @Nullable
  public DataProvider<? super T> getProvider() {
    return provider;
  }
}

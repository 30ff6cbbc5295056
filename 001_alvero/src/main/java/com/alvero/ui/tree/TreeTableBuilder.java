package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.export.ColumnFactory;
import com.alvero.settings.Settings;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * Builds a tree table over a model and the model's columns.
 */
public final class TreeTableBuilder<T> {
  @Nullable private TreeModelBase<T> model;
  @NotNull private final ArrayList<ColumnBuilder<T>> columns = new ArrayList<>();
  @NotNull private ColumnFactory columnFactory = ColumnFactory.NO_COLUMN;
  @Nullable private String emptyText;
  @Nullable private Predicate<? super TreeTable<T>> activateAction;
  private boolean rootVisible = true;
  private boolean sortable = true;
  private boolean selectFirst;
  private boolean columnChooser;
  @Nullable private Settings settings;
  @Nullable private String settingsKey;

  @NotNull
  public TreeTableBuilder<T> model(@NotNull TreeModelBase<T> model) {
    this.model = model;
    return this;
  }

  /**
   * Adds a column after the model's own.
   */
  @NotNull
  public TreeTableBuilder<T> column(@NotNull ColumnBuilder<T> column) {
    columns.add(column);
    return this;
  }

  /**
   * The text shown while the table has no rows.
   */
  @NotNull
  public TreeTableBuilder<T> emptyText(@Nullable String emptyText) {
    this.emptyText = emptyText;
    return this;
  }

  @NotNull
  public TreeTableBuilder<T> columnFactory(@NotNull ColumnFactory columnFactory) {
    this.columnFactory = columnFactory;
    return this;
  }

  /**
   * See TreeTable.setRootVisible.
   */
  @NotNull
  public TreeTableBuilder<T> rootVisible(boolean rootVisible) {
    this.rootVisible = rootVisible;
    return this;
  }

  /**
   * Whether a click on a column header sorts by that column (the default).
   */
  @NotNull
  public TreeTableBuilder<T> sortable(boolean sortable) {
    this.sortable = sortable;
    return this;
  }

  /**
   * The header gets a popup menu that shows and hides columns.
   */
  @NotNull
  public TreeTableBuilder<T> withDefaults() {
    this.columnChooser = true;
    return this;
  }

  /**
   * The table keeps its sort order, visible columns and column widths in settings under name.
   */
  @NotNull
  public TreeTableBuilder<T> persistence(@NotNull Settings settings, @NotNull String name) {
    this.settings = settings;
    this.settingsKey = name;
    return this;
  }

  /**
   * Double click and Enter run action; when it returns false the row is expanded or collapsed.
   */
  @NotNull
  public TreeTableBuilder<T> onActivate(@NotNull Predicate<? super TreeTable<T>> action) {
    this.activateAction = action;
    return this;
  }

  /**
   * The first row is selected whenever nothing else is.
   */
  @NotNull
  public TreeTableBuilder<T> withSelection() {
    this.selectFirst = true;
    return this;
  }

  @NotNull
  public TreeTable<T> build() {
    if (model == null) {
      throw new IllegalStateException("No model");
    }
    for (ColumnBuilder<T> column : columns) {
      model.addColumn(column);
    }
    TreeTable<T> table = new TreeTable<>(model, model.getColumns(), null, columnFactory);
    table.setEmptyText(emptyText);
    table.setActivateAction(activateAction);
    table.setRootVisible(rootVisible);
    table.setSortable(sortable);
    table.setSelectFirst(selectFirst);
    if (settings != null && settingsKey != null) {
      table.persistIn(settings, settingsKey);
    }
    if (columnChooser) {
      table.installColumnChooser();
    }
    return table;
  }
}

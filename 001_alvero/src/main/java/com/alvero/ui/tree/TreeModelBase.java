package com.alvero.ui.tree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.table.Sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * The rows of a tree table and its columns. Subclasses supply the top-level nodes and the children
 * of a node; the base filters and sorts them and remembers each node's parent. A node's key (the
 * node itself unless getKey says otherwise) identifies it across reloads, so expansion and
 * selection follow rebuilt nodes.
 */
public abstract class TreeModelBase<T> {
  public interface Listener {
    void treeReloaded();

    void nodeChanged(@NotNull Object node);
  }

  @NotNull private final T[] empty;
  @Nullable private Sorter<? super T> filter;
  @NotNull private final ColumnList<T> columns = new ColumnList<>();
  @Nullable private ColumnBuilder<?> sortColumn;
  private boolean descending;
  @Nullable private Object[] roots;
  @NotNull private final IdentityHashMap<Object, Object[]> children = new IdentityHashMap<>();
  @NotNull private final IdentityHashMap<Object, Object> parents = new IdentityHashMap<>();
  @NotNull private final ArrayList<Listener> listeners = new ArrayList<>();

  /**
   * empty is the model's array type: childrenOf and getNodes return arrays of its component type.
   */
  protected TreeModelBase(@NotNull T[] empty) {
    this(empty, null);
  }

  protected TreeModelBase(@NotNull T[] empty, @Nullable Sorter<? super T> filter) {
    this.empty = empty;
    this.filter = filter;
  }

  @NotNull
  protected abstract Object[] getRootNodes();

  @NotNull
  protected Object[] getChildNodes(@NotNull Object node) {
    return empty;
  }

  @NotNull
  public Object getKey(@NotNull T node) {
    return node;
  }

  /**
   * What the node stands for; a table's getSelectedValue returns it.
   */
  @Nullable
  public Object getNodeValue(@NotNull T node) {
    return node;
  }

  /**
   * Whether the cell of node in column may be edited.
   */
  public boolean canSelect(@NotNull T node, int column) {
    return false;
  }

  /**
   * The value an edit of the cell of node in column gave.
   */
  public void setNodeValue(@NotNull T node, int column, @Nullable Object value) {
  }

  /**
   * What the rows are ordered by while no column sorts them; null keeps the model's order.
   */
  @Nullable
  public Object getSortValue(@NotNull T item) {
    return null;
  }

  /**
   * The nodes from the top-level one down to node.
   */
  @NotNull
  public Object getPathNodes(@NotNull Object node) {
    ArrayList<Object> path = new ArrayList<>();
    for (Object n = node; n != null; n = parents.get(n)) {
      path.add(n);
    }
    Collections.reverse(path);
    return path;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public T unwrap(@NotNull Object node) {
    return (T) node;
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public T getParent(@NotNull Object node) {
    return (T) parents.get(node);
  }

  /**
   * The top-level nodes the filter accepts, in sort order.
   */
  @NotNull
  public T[] getNodes() {
    if (roots == null) {
      roots = getRootNodes();
    }
    return arrange(roots);
  }

  /**
   * The children of node the filter accepts, in sort order.
   */
  @NotNull
  public T[] childrenOf(@NotNull Object node) {
    Object[] nodes = children.get(node);
    if (nodes == null) {
      nodes = getChildNodes(node);
      children.put(node, nodes);
      for (Object child : nodes) {
        parents.put(child, node);
      }
    }
    return arrange(nodes);
  }

  public void addColumn(@NotNull ColumnBuilder<T> column) {
    columns.add(column);
    if (column.defaultSort) {
      setSortColumn(column);
    }
  }

  /**
   * Adds the column the rows are sorted by at first.
   */
  public void addMainColumn(@NotNull ColumnBuilder<T> column) {
    addColumn(column);
    setSortColumn(column);
  }

  @NotNull
  public ColumnList<T> getColumns() {
    return columns;
  }

  /**
   * Sorts by column: the first column ascending, the others largest first.
   */
  public void setSortColumn(@NotNull ColumnBuilder<?> column) {
    setSorting(column, columns.indexOf(column) != 0);
  }

  public void setSorting(@Nullable ColumnBuilder<?> column, boolean descending) {
    this.sortColumn = column;
    this.descending = descending;
  }

  @Nullable
  public ColumnBuilder<?> getSortColumn() {
    return sortColumn;
  }

  public boolean isDescending() {
    return descending;
  }

  public void setFilter(@Nullable Sorter<? super T> filter) {
    this.filter = filter;
  }

  /**
   * Drops the nodes fetched so far; the tables showing the model fetch them again.
   */
  public void reload() {
    roots = null;
    children.clear();
    parents.clear();
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.treeReloaded();
    }
  }

  /**
   * The node's cells changed; its rows are painted again.
   */
  public void nodeChanged(@NotNull T node) {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.nodeChanged(node);
    }
  }

  public void addListener(@NotNull Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull Listener listener) {
    listeners.remove(listener);
  }

  @NotNull
  @SuppressWarnings("unchecked")
  private T[] arrange(@NotNull Object[] nodes) {
    T[] result = Arrays.copyOf(empty, nodes.length);
    int count = 0;
    for (Object node : nodes) {
      if (filter == null || filter.accept((T) node)) {
        result[count++] = (T) node;
      }
    }
    result = Arrays.copyOf(result, count);
    ColumnBuilder<?> column = sortColumn;
    if (column != null && column.comparator != null) {
      Comparator<T> comparator = (Comparator<T>) column.comparator;
      Arrays.sort(result, descending ? comparator.reversed() : comparator);
    } else if (count > 0 && getSortValue(result[0]) != null) {
      Arrays.sort(result, Comparator.comparing(node -> (Comparable<Object>) getSortValue(node)));
    }
    return result;
  }
}

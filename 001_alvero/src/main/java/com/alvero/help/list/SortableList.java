/*
 * Serves tree rows by asking a supplier for the current top-level elements on every read and
 * sorting a copy with an optional comparator. Child rows come from an optional function and are
 * left unsorted. Instances have final fields and are made only through Builder, whose settings the
 * constructor copies; toBuilder starts a new builder from them. The expand policy is only stored,
 * for tables to read.
 */
package com.alvero.help.list;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.threaddump.ExpandPolicy;
import com.alvero.ui.tree.TreeModelBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A tree model whose rows come from a supplier and whose children come from a function, kept in
 * the order of a comparator.
 */
@SuppressWarnings("rawtypes")
public final class SortableList<E> extends TreeModelBase<E> {
  @NotNull private final Supplier<? extends List<? extends E>> rows;
  @Nullable private final Function<? super E, ? extends List> children;
  @Nullable private final Comparator<? super E> comparator;
  @Nullable private final ExpandPolicy expandPolicy;

  @SuppressWarnings("unchecked")
  private SortableList(@NotNull Builder<E> builder) {
    // The array given to the base is empty; rows come from getRootNodes instead.
    super((E[]) new Object[0]);
    this.rows = builder.rows;
    this.children = builder.children;
    this.comparator = builder.comparator;
    this.expandPolicy = builder.expandPolicy;
  }

  @NotNull
  public static <E> Builder<E> builder() {
    return new Builder<>();
  }

  /**
   * A builder of a list with the same rows and children.
   */
  @NotNull
  public Builder<E> toBuilder() {
    Builder<E> builder = new Builder<E>().rows(rows).sortedBy(comparator);
    builder.children = children;
    builder.expandPolicy = expandPolicy;
    return builder;
  }

  /**
   * Which rows a table expands when it shows the list; null expands none.
   */
  @Nullable
  public ExpandPolicy getExpandPolicy() {
    return expandPolicy;
  }

  @Override
  @NotNull
  protected Object[] getRootNodes() {
    // The supplier's list is copied before sorting, so it is never reordered. It is asked again on
    // each call, so a reload shows fresh data.
    ArrayList<E> list = new ArrayList<>(rows.get());
    if (comparator != null) {
      list.sort(comparator);
    }
    return list.toArray();
  }

  @Override
  @NotNull
  @SuppressWarnings("unchecked")
  protected Object[] getChildNodes(@NotNull Object node) {
    // Without a children function every row is a leaf; children keep the function's order.
    return children != null ? children.apply((E) node).toArray() : new Object[0];
  }

  public static final class Builder<E> {
    /**
     * Default rows are an empty list, so a builder given no rows yields an empty table.
     */
    @NotNull private Supplier<? extends List<? extends E>> rows = List::of;
    @Nullable private Function<? super E, ? extends List> children;
    @Nullable private Comparator<? super E> comparator;
    @Nullable private ExpandPolicy expandPolicy;

    @NotNull
    @SuppressWarnings("unchecked")
    public <F extends E> Builder<F> rows(@NotNull Supplier<? extends List<? extends F>> rows) {
      // Returns this same builder retyped to the narrower element type; settings made before stay
      // in place.
      Builder<F> self = (Builder<F>) this;
      self.rows = rows;
      return self;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <F extends E> Builder<F> childrenOf(@NotNull Function<? super F, ? extends List> children) {
      Builder<F> self = (Builder<F>) this;
      self.children = children;
      return self;
    }

    @NotNull
    public Builder<E> sortedBy(@Nullable Comparator<? super E> comparator) {
      this.comparator = comparator;
      return this;
    }

    @NotNull
    public Builder<E> expand(@Nullable ExpandPolicy expandPolicy) {
      this.expandPolicy = expandPolicy;
      return this;
    }

    @NotNull
    public SortableList<E> build() {
      return new SortableList<>(this);
    }
  }
}

/*
 * Groups heap objects by web application, each entry holding an optional object set, a display
 * name, a path and a sort order. The shared UNOWNED entry has no set and stands for objects
 * outside any application. Natural ordering compares names without regard to case.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.grouping.model.SetElement;

public class WebApplication implements SetElement, Comparable {
  public static final WebApplication[] EMPTY_ARRAY = new WebApplication[0];
  /**
   * A null context is what marks this entry as unowned.
   */
  public static final WebApplication UNOWNED = new WebApplication(null, "<Objects which do not belong to particular web application>", "", 0);
  @Nullable2
  public final ObjectBitSet context;
  @NotNull
  public final String name;
  @NotNull
  public final String path;
  final int order;

  WebApplication(@Nullable2 ObjectBitSet context, @NotNull String name, @NotNull String path, int order) {
    this.context = context;
    this.name = name;
    this.path = path;
    this.order = order;
  }

  public final int compareByName(@NotNull WebApplication that) {
    return name.compareToIgnoreCase(that.name);
  }

  public boolean isUnowned() {
    return context == null;
  }

  public String displayName() {
    // Name "shop" with path "/shop" shows "shop (/shop)", an empty path shows just the name, and
    // the unowned entry shows "None".
    return isUnowned() ? "None" : name + (path.isEmpty() ? "" : " (" + path + ")");
  }

  @Override
  public int getOrder(@NotNull HeapSnapshot heapSnapshot) {
    // The snapshot argument is ignored, and the fixed constructor order is returned.
    return order;
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  @Override
  public int compareTo(@NotNull Object that) {
    // The cast throws ClassCastException when the argument is not a WebApplication.
    return this.compareByName((WebApplication) that);
  }
}

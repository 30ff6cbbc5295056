/*
 * Holds a method and a line with one value per measure. A point can link into a tree through a
 * parent, a lazily made child list and a depth. compareOrder orders points by the method's class
 * and name, then by line.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.MethodInfo;
import com.alvero.util.CollectionUtils;
import com.alvero.util.Comparisons;
import com.alvero.util.ObjectUtils;

import java.util.ArrayList;

public class SourcePoint {
  @NotNull public final MethodInfo method;
  public final int line;
  /**
   * TreeRowData(point) keeps this same array, so values written later, as getRootNodes does for
   * the derived measure, show in the row.
   */
  @NotNull public final long[] values;
  public boolean expanded;
  @Nullable2 public SourcePoint linked;

  @Nullable2 private ArrayList<SourcePoint> children;
  @Nullable2 private final SourcePoint parent;
  public final int depth;

  public SourcePoint(@NotNull MethodInfo method, int line, @NotNull long[] values,
                     @Nullable2 SourcePoint parent, int depth) {
    this.method = method;
    this.line = line;
    this.values = values;
    this.parent = parent;
    this.depth = depth;
  }

  /**
   * A point with no values, no parent and depth 0; TreeRowData rejects an empty values array, so
   * it cannot be wrapped in a row.
   */
  public SourcePoint(@NotNull MethodInfo method, int line) {
    this.method = method;
    this.line = line;
    values = CollectionUtils.EMPTY_LONG_ARRAY;
    parent = null;
    depth = 0;
  }

  @NotNull
  public ArrayList<SourcePoint> getOrCreateChildren() {
    if (children == null) {
      children = new ArrayList<>(1);
    }
    ArrayList<SourcePoint> res = children;
    if (res == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return res;
  }

  @Nullable2
  public ArrayList<SourcePoint> getChildren() {
    return children;
  }

  @NotNull
  public SourcePoint getParent() {
    @NotNull SourcePoint res = ObjectUtils.notNullOr(parent, this);
    if (res == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return res;
  }

  public boolean isRoot() {
    return parent == null;
  }

  public final int compareOrder(SourcePoint another) {
    int byClassAndName = method.compareByClassAndName(another.method);
    return byClassAndName != 0 ? byClassAndName : Comparisons.compare(line, another.line);
  }

  @Override
  public String toString() {
    return "SourcePoint@" + Integer.toHexString(hashCode()) + "{" +
           method + " line=" + line + "}";
  }
}

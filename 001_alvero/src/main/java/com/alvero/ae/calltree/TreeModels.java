package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.help.TreeKind;
import com.alvero.method.CallTree;
import com.alvero.method.Measure;
import com.alvero.method.cpu.AverageTimeColumn;
import com.alvero.method.cpu.InvocationCountColumn;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.util.CollectionUtils;

/**
 * The CPU columns of call trees and method lists: time (or samples), own time for method lists,
 * and count and average time where the data counts calls or samples.
 */
public final class TreeModels {
  private TreeModels() {
  }

  @NotNull
  public static Measure[] forCallTree(@NotNull CallTree tree, boolean withCounts, @NotNull TreeKind kind) {
    return columns(tree, withCounts, false);
  }

  @NotNull
  public static Measure[] forMethodList(@NotNull CallTree tree, boolean withCounts, boolean withOwnTime) {
    return columns(tree, withCounts, withOwnTime);
  }

  @NotNull
  private static Measure[] columns(@NotNull CallTree tree, boolean withCounts, boolean withOwnTime) {
    TimeColumn time = new TimeColumn(tree);
    InvocationCountColumn count = withCounts ? InvocationCountColumn.create(tree) : null;
    return CollectionUtils.withoutNulls(new Measure[]{
      time,
      withOwnTime ? time.createOwnTimeColumn() : null,
      count,
      count != null ? new AverageTimeColumn(time, count) : null
    });
  }
}

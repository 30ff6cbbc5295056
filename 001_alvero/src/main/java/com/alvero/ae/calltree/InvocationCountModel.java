/*
 * Tree model for the invocation count view; its rows are the regular methods that have an entry in
 * the session's call count map, gathered again each time root nodes are requested. A name column
 * comes first. Without a delta, the main column shows each method's invocation count; with one, it
 * shows the difference and adds old and new count columns. Each value column pairs a sorting
 * comparator with a CountSink that fills the cell, and both read through the same function, so the
 * sort order matches the shown values.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.help.CallTreeOptions;
import com.alvero.help.LongSink;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;
import com.alvero.ui.tree.TreeModelBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.ToLongFunction;

class InvocationCountModel extends TreeModelBase {

  private final @NotNull AppModel appModel;

  public InvocationCountModel(@NotNull AppResources appResources, @NotNull AppModel appModel,
                              @NotNull CallTreeOptions options, @Nullable MeasureDelta delta)
  {
    super(MethodInfo.EMPTY_ARRAY);
    this.appModel = appModel;

    // The name column is added in both modes, ahead of the value columns.
    addColumn(new ColumnBuilder<MethodInfo>("Name", new NodeComparator(appModel),
                                            new CallNodeRenderer(appResources, appModel, CallNodeRenderer.RenderMode.METHOD_LIST_CALL_COUNTING, options)));
    if (delta == null) {
      // The session is fetched on every comparison and update, so the values follow whichever
      // session the app model holds at that time.
      addMainColumn(new ColumnBuilder<MethodInfo>("Invocation Count",
                                                  Comparator.comparingLong(method -> this.appModel.getSession().getInvocationCount(method)),
                                                  new CountSink(method -> this.appModel.getSession().getInvocationCount(method)),
                                                  "Method invocation count", ColumnKind.VALUE));
    } else {
      // The difference is new minus old. A method counted 5 times before and 8 now shows 3, while
      // one missing from the new table shows -5, which is why this sink allows negatives.
      addMainColumn(new ColumnBuilder<MethodInfo>("Inv. Count Diff",
                                                  Comparator.comparingLong(delta::getDiff),
                                                  new CountSink(delta::getDiff, true),
                                                  "Invocation count difference", ColumnKind.VALUE));
      addColumn(new ColumnBuilder<MethodInfo>("Old Inv. Count",
                                              Comparator.comparingLong(delta::getOld),
                                              new CountSink(delta::getOld),
                                              "Old invocation count", ColumnKind.VALUE));
      addColumn(new ColumnBuilder<MethodInfo>("New Inv. Count",
                                              Comparator.comparingLong(delta::getNew),
                                              new CountSink(delta::getNew),
                                              "New invocation count", ColumnKind.VALUE));
    }
  }

  /**
   * Fills a long cell from a function of the method; negatives are allowed only on request, and
   * only the difference column requests them.
   */
  private static final class CountSink extends LongSink<MethodInfo> {
    private final @NotNull ToLongFunction<MethodInfo> countFunction;

    public CountSink(@NotNull ToLongFunction<MethodInfo> countFunction) {
      this(countFunction, false);
    }

    public CountSink(@NotNull ToLongFunction<MethodInfo> countFunction, boolean allowNegative) {
      super(allowNegative);
      this.countFunction = countFunction;
    }

    @Override
    protected void update(@NotNull MethodInfo method) {
      setValue(countFunction.applyAsLong(method));
    }

  }

  protected MethodInfo @NotNull[] collectMethods() {
    ArrayList<MethodInfo> result = new ArrayList<>();
    ProfilingSession session = appModel.getSession();
    // Methods that are not regular are left out, and the row order follows the map's iteration
    // order.
    session.getCallCountMap().forEach((id, value) -> {
      MethodInfo method = session.getMethod(id);
      if (method.isRegularMethod()) {
        result.add(method);
      }
    });
    return result.toArray(MethodInfo.EMPTY_ARRAY);
  }

  @Override
  protected Object @NotNull[] getRootNodes() {
    return collectMethods();
  }

}

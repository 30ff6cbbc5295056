/*
 * Opens a merged-callees tree for one method. createMergedCallees picks the measures, actions,
 * cache key and setting hint by scope (CPU or ALLOCATIONS) and builds a CallTreePanel2 rooted at
 * that single method. open adds the panel as a new tab of the SessionStatusPanel taken from the
 * context. It uses the context's what-if session and tracking mode. perform hands open the method
 * that ContextQueries.findUnflaggedSnapshot yields for the context.
 */
package com.alvero.actions;

import com.alvero.ae.calltree.CallTreePanel2;
import com.alvero.ae.calltree.TreeModels;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.ObjectAllocationMetrics;
import com.alvero.help.ActionUtils;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.TreeKind;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.CallTree;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ui.treetools.TreeActions;
import com.alvero.util.IllegalIndexException;

import java.util.Objects;

/**
 * Opens the merged callees of the selected method: CPU or allocation ones, as the context's
 * tracking mode tells.
 */
public abstract class MergedCalleesAction extends CpuOrAllocationAction {

  /**
   * The method's callees merged over all its calls, with the CPU times of the what-if session when
   * there is one. Any scope other than CPU or ALLOCATIONS throws IllegalIndexException.
   */
  @NotNull
  public static CallTreePanel2 createMergedCallees(@NotNull AppResources resources, @NotNull AppModel model,
                                                   @Nullable ProfilingSession whatIf, @NotNull MethodInfo method,
                                                   @NotNull Scope scope) {
    Measure[] measures;
    ActionGroup actions;
    String cacheKey;
    SettingEntry hint;
    // The object set stays null for CPU; only the allocation branch gives the panel an object set.
    @Nullable ObjectBitSet objects = null;
    if (scope == Scope.CPU) {
      // The what-if session, which may be null, reaches only the CPU tree; the allocation branch
      // does not use it.
      measures = TreeModels.forCallTree(new CallTree(model, whatIf), true, TreeKind.STANDARD);
      actions = TreeActions.cpuActions(resources);
      cacheKey = "cpu-merged-callees";
      hint = new SettingEntry(SettingKeys.CPU_METHOD_MERGED_CALLEES, "Method merged callees");
    } else if (scope == Scope.ALLOCATIONS) {
      ObjectAllocationMetrics metrics = new ObjectAllocationMetrics(model, null, null, false);
      // The fresh metrics are refreshed once with the current session, and nothing here subscribes
      // them to later sessions.
      metrics.refresh(model.getSession());
      measures = new Measure[]{metrics.objects, metrics.size};
      objects = metrics.selection;
      actions = TreeActions.allocationActions(resources, model);
      cacheKey = "alloc-merged-callees";
      hint = new SettingEntry(SettingKeys.ALLOC_METHOD_MERGED_CALLEES, "Method merged callees");
    } else {
      throw new IllegalIndexException(scope);
    }
    return new CallTreePanel2(resources, model, new MethodInfo[]{method}, measures, cacheKey,
      new ColumnFactory("Merged callees"), actions, hint, objects, null, scope);
  }

  /**
   * Opens the method's merged callees in a new tab of the context's session.
   */
  static void open(@NotNull ComponentContext context, @NotNull MethodInfo method) {
    SessionStatusPanel status = context.requireData(ContextKeys.tabKey);
    ActionUtils.prepare(context);
    // The tab title carries the method's simple name, so a method named run gets the title "Merged
    // callees of run()".
    status.getTabs().addTab("Merged callees of " + method.getName() + "()",
      createMergedCallees(status.getSession(), status.getConfig(), context.getData(ContextKeys.WHAT_IF), method,
        ContextQueries.getTrackingMode(context)));
  }

  @Override
  public final void perform(@NotNull ComponentContext context) {
    // If the context yields no method, requireNonNull throws NullPointerException before open
    // runs.
    open(context, Objects.requireNonNull(ContextQueries.findUnflaggedSnapshot(context)));
  }
}

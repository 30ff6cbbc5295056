/*
 * Builds and opens a back-trace panel for one method, either over CPU measures or over allocation
 * measures. createBackTraces uses the scope to pick the measures, tree actions, cache key, hint
 * and object filter. It then hands them, together with the method's allocations collected from the
 * session call graph, to a new BackTracesPanel. createDiffBackTraces does the same with measures
 * supplied by the caller and fixed CPU settings. perform reads the method and tracking mode from
 * the context and adds the panel as a new tab; since perform is final, subclasses only decide when
 * the action is enabled.
 */
package com.alvero.actions;

import static com.alvero.ae.calltree.BackTracesPanel.cpuBackTracesHint;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.help.ActionUtils;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ae.calltree.BackTracesPanel;
import com.alvero.ui.treetools.TreeActions;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.CallTree;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.method.cpu.InvocationCountColumn;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.g.allocation.ObjectAllocationMetrics;
import com.alvero.util.CollectionUtils;
import com.alvero.util.IllegalIndexException;

/**
 * Opens selected method back traces: CPU or allocation ones.
 */
public abstract class BackTraceAction extends CpuOrAllocationAction {

    /**
     * Hint shown in allocation-scope panels, paired with its setting key; the CPU scope uses
     * cpuBackTracesHint from BackTracesPanel instead.
     */
    @NotNull
    public static final SettingEntry allocBackTracesHint =
            new SettingEntry(SettingKeys.ALLOC_METHOD_BACK_TRACES, "Method back traces: " +
                    "find out where a particular method, that allocated objects, was called");

    @NotNull
    public static BackTracesPanel createBackTraces(
            @NotNull AppResources session,
            @NotNull CallTree link,
            @NotNull MethodInfo method,
            @Nullable2 ObjectBitSet allocationMarkedInstances,
            @NotNull Scope scope
    ) {
        AppModel appModel = link.getAppModel();

        Measure[] measures;
        ActionGroup actions;
        String cacheKey;
        SettingEntry hint;
        ObjectBitSet filteredInstances;

        // Each branch assigns all five locals; any scope other than CPU or ALLOCATIONS throws, so
        // a panel is only built for these two.
        if (scope == Scope.CPU) {
            // withoutNulls drops null entries, so if InvocationCountColumn.create returns null the
            // panel shows only the time column.
            measures = CollectionUtils.withoutNulls(new Measure[]{
                    new TimeColumn(link),
                    InvocationCountColumn.create(link)
            });
            actions = TreeActions.cpuActions(session);
            cacheKey = "cpu-back-traces";
            hint = cpuBackTracesHint;
            // In CPU scope the caller's object set, possibly null, is passed through unchanged.
            filteredInstances = allocationMarkedInstances;
        } else if (scope == Scope.ALLOCATIONS) {
            ObjectAllocationMetrics instances =
                    new ObjectAllocationMetrics(appModel, allocationMarkedInstances, null, false);
            // The metrics are refreshed against the session before their selection and measures
            // are read below.
            instances.refresh(appModel.getSession());
            // In allocation scope the filter is the metrics' own selection, built from the
            // caller's set, not the caller's set itself.
            filteredInstances = instances.selection;
            measures = new Measure[]{instances.objects, instances.size};
            actions = TreeActions.allocationActions(session, appModel);
            cacheKey = "alloc-back-traces";
            hint = allocBackTracesHint;
        } else {
            throw new IllegalIndexException(scope);
        }

        return new BackTracesPanel(
                session,
                appModel,
                AllocationMarker.collectAllocations(appModel.getSession().getCallGraph(), method),
                measures,
                filteredInstances,
                cacheKey,
                new ColumnFactory("Back traces"),
                actions,
                hint,
                false,
                scope
        );
    }

    @NotNull
    public static BackTracesPanel createDiffBackTraces(
            @NotNull AppResources session,
            @NotNull AppModel appModel,
            @NotNull Measure[] measures,
            @NotNull MethodInfo method,
            @NotNull Scope scope
    ) {
        // Diff panels get no object filter and always use the CPU cache key, actions and hint,
        // whatever scope is passed; the scope only reaches the panel itself.
        return new BackTracesPanel(
                session,
                appModel,
                AllocationMarker.collectAllocations(appModel.getSession().getCallGraph(), method),
                measures,
                null,
                "cpu-diff-back-traces",
                new ColumnFactory("Back traces"),
                TreeActions.cpuActions(session),
                cpuBackTracesHint,
                false,
                scope
        );
    }

    @Override
    public final void perform(@NotNull ComponentContext context) {
        SessionStatusPanel status = context.requireData(ContextKeys.tabKey);
        AppModel appModel = status.getConfig();
        // The method returned here is the one whose back traces are shown; its name also forms the
        // tab title, e.g. "Back traces of run()".
        MethodInfo method = ContextQueries.requireValidSnapshot(context);

        // prepare runs before the tab is added, in the same order as the other actions here.
        ActionUtils.prepare(context);
        // No allocation filter is passed, so in allocation scope the metrics start from a null
        // set; the scope follows the context's tracking mode.
        status.getTabs().addTab(
                "Back traces of " + method.getName() + "()",
                createBackTraces(
                        status.getSession(),
                        new CallTree(appModel, null),
                        method,
                        null,
                        ContextQueries.getTrackingMode(context)
                ));
    }
}

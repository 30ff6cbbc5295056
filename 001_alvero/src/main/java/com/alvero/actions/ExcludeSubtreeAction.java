/*
 * Rebuilds the CPU call tree of the current session tab with one call subtree left out and opens
 * the result as a what-if back-traces view in that tab's tab set. The subtree is the selected
 * call-tree node, taken from the context. update enables the action in CPU tracking mode only when
 * the context lookups succeed and the selected node has a nonzero method id. perform runs the
 * calculation inside a ProgressTask and attaches the view.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.help.ProgressTask;
import com.alvero.help.Scope;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.model.CallTreeCalculator;
import com.alvero.method.MethodRef;
import com.alvero.method.ProfilingSession;
import com.alvero.util.ResultHolder;
import com.alvero.annotations.NotNull;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;

/**
 * CPU: recalculates the data ignoring the selected call tree
 */
public final class ExcludeSubtreeAction extends ActionItem {
    @NotNull
    private final AppResources session;

    public ExcludeSubtreeAction(@NotNull AppResources session) {
        this.session = session;
        setTitle("Exclude Subtree");
        setDescription("Ignore CPU usage of particular call tree");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        AppModel settings = tab.getConfig();
        // The node comes from the call tree selection rather than from a method lookup, so only
        // that subtree is removed.
        MethodRef node = context.requireData(ContextKeys.methodRefKey);
        ProfilingSession callTree = context.requireData(ContextKeys.callTreeKey);
        ResultHolder result = new ResultHolder();
        // The result leaves the lambda through the holder, because a local variable cannot be
        // assigned inside it.
        new ProgressTask("Calculating...", 0, l -> {
            l.setIndeterminate(true);
            result.set(CallTreeCalculator.excludeSubtree(callTree, settings.getObjectFilter(), node));
        });
        // A missing result ends the action without opening a view.
        if (result.get() == null) {
            return;
        }
        CpuAction.cpuWhatIfBackTraces(session, settings, (ProfilingSession) result.get()).attachTo(tab.getTabs());
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        MethodRef selectedNode = context.getData(ContextKeys.methodRefKey);
        setEnabled(ContextQueries.findOtherTab(context) != null && ContextQueries.getTrackingMode(context) == Scope.CPU &&
                ContextQueries.findSelectedTabContext(context) == null && ContextQueries.findFilterSettings(context) != null &&
                selectedNode != null && selectedNode.getMethodId() != 0);
    }
}

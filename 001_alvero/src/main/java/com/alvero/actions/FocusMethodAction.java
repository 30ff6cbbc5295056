/*
 * Recalculates the CPU call tree of the current session tab so it covers one method only, and
 * opens the result as a what-if back-traces view in that tab's tab set. update allows this only in
 * CPU tracking mode, when the context lookups succeed and no selected tab context is present.
 * perform takes the tab, method and call tree from the context. It computes the focused tree in a
 * ProgressTask and attaches the view built from it.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.help.ProgressTask;
import com.alvero.help.Scope;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.model.CallTreeCalculator;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.util.ResultHolder;
import com.alvero.annotations.NotNull;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;

import java.util.Objects;

/**
 * CPU: recalculates the data for the selected method only
 */
public final class FocusMethodAction extends ActionItem {
    @NotNull
    private final AppResources session;

    public FocusMethodAction(@NotNull AppResources session) {
        this.session = session;
        setTitle("Focus on Method");
        setDescription("Analyze CPU usage of particular method only");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        AppModel settings = tab.getConfig();
        // A missing method raises an exception here; update disables the action in that case.
        MethodInfo meth = Objects.requireNonNull(ContextQueries.findUnflaggedSnapshot(context));
        ProfilingSession callTree = context.requireData(ContextKeys.callTreeKey);
        ResultHolder holder = new ResultHolder();
        // The focused tree is passed out of the lambda through the holder and read after the task.
        new ProgressTask("Calculating...", 0, l -> {
            l.setIndeterminate(true);
            holder.set(CallTreeCalculator.focusMethod(callTree, settings.getObjectFilter(), meth));
        });
        // No calculated tree means no new view is added.
        if (holder.get() == null) {
            return;
        }
        CpuAction.cpuWhatIfBackTraces(session, settings, (ProfilingSession) holder.get()).attachTo(tab.getTabs());
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        setEnabled(ContextQueries.findOtherTab(context) != null && ContextQueries.getTrackingMode(context) == Scope.CPU &&
                ContextQueries.findSelectedTabContext(context) == null && ContextQueries.findFilterSettings(context) != null &&
                ContextQueries.findUnflaggedSnapshot(context) != null);
    }
}

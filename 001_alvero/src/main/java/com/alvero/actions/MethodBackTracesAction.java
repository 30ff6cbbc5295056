/*
 * Opens CPU back traces of the method selected in the context, reusing BackTraceAction.perform and
 * only narrowing when the action is enabled.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.help.Scope;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;

/**
 * Opens CPU back traces of the selected method.
 */
public final class MethodBackTracesAction extends BackTraceAction {

    public MethodBackTracesAction() {
        setTitle("Method Back Traces{k}");
        setDescription("View back traces of the selected method");
        setShortcut("control shift M");
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // perform passes the tracking mode on as the scope, so requiring CPU here means this
        // action never builds allocation back traces.
        setEnabled(context.hasData(ContextKeys.tabKey) &&
                ContextQueries.getTrackingMode(context) == Scope.CPU
                && ContextQueries.findSelectedTabContext(context) == null
                && ContextQueries.findFilterSettings(context) != null
                && ContextQueries.findUnflaggedSnapshot(context) != null);
    }
}

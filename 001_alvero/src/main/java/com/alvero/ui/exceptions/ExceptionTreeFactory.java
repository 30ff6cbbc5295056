/*
 * Builds exception call tree and back-trace panels, each driven by an ExceptionCallTreeBuilder
 * whose metric is the panel's single measure. The call tree panel runs the builder again on every
 * session update. The back-trace panel runs it once on the current session to find the frames that
 * threw the chosen class.
 */
package com.alvero.ui.exceptions;

import com.alvero.actions.StandardActions;
import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.rx.Disposables;
import com.alvero.types.ClassRef;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ae.calltree.BackTracesPanel;
import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.help.export.ColumnFactory;

import javax.swing.JComponent;

public final class ExceptionTreeFactory {
  /**
   * The separator is an en dash, written as a Unicode escape.
   */
  static final @NotNull String allThreadsTitle = "Exception tree \u2013 All threads merged";
  static final @NotNull String byThreadTitle = "Exception tree \u2013 By thread";

  public static @NotNull CallTreePanel buildCallTree(@NotNull AppResources r, @NotNull AppModel m, @Nullable ClassRef filterClass, boolean allThreadsMerged) {
    // Per-thread counting is the opposite of the merged flag, so merged views count every record
    // under thread 0.
    ExceptionCallTreeBuilder builder = new ExceptionCallTreeBuilder(filterClass, !allThreadsMerged, null);
    CallTreePanel panel = new CallTreePanel(
        r,
        m,
        allThreadsMerged,
        new Measure[] { builder.callTree },
        null,
        "exception-call-tree",
        new ColumnFactory(allThreadsMerged ? "Exception call tree (all threads merged)" : "Exception call tree (by thread)"),
        StandardActions.createCommonActions(r),
        allThreadsMerged ? new SettingEntry(SettingKeys.EXCEPTION_TREE_ALL_THREADS_MERGED, allThreadsTitle) : new SettingEntry(SettingKeys.EXCEPTION_TREE_BY_THREAD, byThreadTitle),
        m.getLiveSession() != null ? "Results will appear automatically if exception profiling is started" : "This snapshot does not contain recorded exceptions",
        false,
        Scope.OTHER);
    // Each session update is mapped through applyCallTree before the panel receives it.
    panel.subscribeTo(Disposables.sessionUpdates(m, panel).map(builder::applyCallTree));
    return panel;
  }

  public static @NotNull JComponent buildBackTraces(@NotNull AppResources r, @NotNull AppModel m, @NotNull ClassRef filterClass, boolean allThreadsMerged) {
    // Uses the model's current session once; this panel is not subscribed to later updates.
    ProfilingSession snapshot = m.getSession();
    Ancestry selectedNode = snapshot.newAncestry();
    // Passing selectedNode makes applyCallTree mark each frame where filterClass was thrown.
    ExceptionCallTreeBuilder builder = new ExceptionCallTreeBuilder(filterClass, !allThreadsMerged, selectedNode);
    builder.applyCallTree(snapshot);
    // Nothing is marked when no record of this class has a nonzero frame in the session.
    if (selectedNode.isEmpty()) {
      return ClipboardUtil.createMessagePanel("To see back traces select a row in the upper table");
    }

    return new BackTracesPanel(
        r,
        m,
        selectedNode,
        new Measure[] { builder.callTree },
        null,
        "exceptions-back-traces",
        new ColumnFactory("Back traces"),
        StandardActions.createCommonActions(r),
        BackTracesPanel.cpuBackTracesHint,
        true,
        Scope.OTHER);
  }
}

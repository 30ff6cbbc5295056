/*
 * Builds the monitor-profiling panel: a page editor whose control and status follow the
 * monitor-profiling mode, plus five pages each created by a supplier. The pages are two wait trees
 * (threads merged and by thread), a flame graph, and owner-thread and monitor-class tables with
 * detail tabs. Each wait tree is a CallTreePanel backed by its own MonitorTreeBuilder that refills
 * on session updates. The reverse wait tree is a BackTracesPanel computed once from the current
 * session. Detail tabs pass the upper table's selection into the builder as a filter, so the lower
 * trees show only matching wait records.
 */
package com.alvero.ae.monitor;

import com.alvero.actions.StandardActions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.layout.TabLayout;
import com.alvero.method.AppModel;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.types.ClassRef;
import com.alvero.rx.Disposables;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.IconRegistry;
import com.alvero.ui.ModeSetting;
import com.alvero.ui.ProfilingPanelBase;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ae.calltree.BackTracesPanel;
import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.detail.FilteredTab;
import com.alvero.ui.detail.NamedTab;
import com.alvero.ui.page.PageBuilder;
import com.alvero.ui.page.PageEditor;
import com.alvero.ui.tabs.TabbedPanel;
import com.alvero.util.IllegalIndexException;

import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.protocol.generated.ProfilingModeTableProto;

import java.util.List;

import javax.swing.JComponent;

public final class MonitorProfilingPanel extends ProfilingPanelBase {

  @NotNull
  public static final String MONITORS_LABEL = "Monitors";

  /**
   * The same label serves as page title, detail tab title and setting entry name, so one view
   * carries one name in every place.
   */
  @NotNull
  private static final String WAIT_TREE_MERGED_LABEL = "Wait tree – All threads merged";

  @NotNull
  private static final String WAIT_TREE_BY_THREAD_LABEL = "Wait tree – By thread";

  @NotNull
  private final AppResources session;

  @NotNull
  private final AppModel snapshot;

  /**
   * Reads the monitor mode from the session's mode table. The predicate is true for any mode other
   * than MONITOR_MODE_OFF, UNRECOGNIZED included.
   */
  @NotNull
  private final ModeSetting<MonitorProfilingMode> modeSetting;

  public MonitorProfilingPanel(
      @NotNull AppResources session,
      @NotNull AppModel snapshot) {
    this.session = session;
    this.snapshot = snapshot;
    modeSetting = ModeSetting.create(snapshot,
        ProfilingModeTableProto::getMonitorMode,
        mode -> mode != MonitorProfilingMode.MONITOR_MODE_OFF);
    init();
    completeSetup();

    ContextRegistry.addBinding(this,
        new SettingEntry(SettingKeys.ProbeKeys.MONITOR_PROFILING, "Monitor profiling: analyze synchronization issues"));
  }

  private void init() {
    PageEditor editor = getPageEditor();

    editor.setTitle("Monitor profiling");
    editor.setControl(modeSetting.getControl());
    // UNRECOGNIZED is the protobuf placeholder for an enum number this code does not know. Instead
    // of a label, such a mode reaches the status stream as an exception.
    editor.setStatus(modeSetting.observeMode().map(mode -> switch (mode) {
      case MONITOR_MODE_OFF -> "Off";
      case MONITOR_MODE_ON -> "On";
      case UNRECOGNIZED -> throw new IllegalIndexException(mode);
    }));

    TabLayout layout = session.getTabLayout();
    IconRegistry icons = session.getIcons();
    // Unfiltered wait tree with the flag set to true, so its builder merges threads. Below it are
    // owner-thread and monitor-class tabs; the monitor-class tab passes false to
    // MonitorClassTree.create.
    addPage(PageBuilder.create().title(WAIT_TREE_MERGED_LABEL).icon(icons.callTreeDrawerIcon),
        () -> new TabbedPanel(
            waitTreeView(session, snapshot, null, null, true),
            List.of(
                new SupplierTab(() -> new OwnerThreadTree(session)),
                new NamedTab("Monitor class", () -> MonitorClassTree.create(session, false))
            ),
            layout
        ).getComponent());
    // Same layout as the merged page, but the flag is false, so the builder keeps per-thread
    // arrays.
    addPage(PageBuilder.create().title(WAIT_TREE_BY_THREAD_LABEL).icon(icons.callTreeByThreadDrawerIcon),
        () -> new TabbedPanel(
            waitTreeView(session, snapshot, null, null, false),
            List.of(
                new SupplierTab(() -> new OwnerThreadTree(session)),
                new NamedTab("Monitor class", () -> MonitorClassTree.create(session, false))
            ),
            layout
        ).getComponent());
    // Each supplier call creates a new FlameGraphView with its own builder and subscription.
    addPage(PageBuilder.create().title("Flame graph").icon(icons.flameGraphDrawerIcon),
        () -> FlameGraphView.create(session, snapshot).getComponent());
    addPage(PageBuilder.create().title("Owner thread").icon(icons.threadDrawerIcon),
        () -> ownerThreadPanel(session, snapshot));
    addPage(PageBuilder.create().title("Monitor class").icon(icons.classDrawerIcon),
        () -> monitorClassPanel(session, snapshot));
  }

  /**
   * Each FilteredTab receives the class selected in the upper table as selectedThread. It passes
   * that class as threadFilter, which MonitorTreeBuilder compares with each record's monitorClass.
   * Unlike the owner-thread page, this page uses the generic FilteredTab.
   */
  @NotNull
  private static JComponent monitorClassPanel(
      @NotNull AppResources session,
      @NotNull AppModel snapshot) {
    return new TabbedPanel(
        MonitorClassTree.create(session, false).createView(snapshot),
        List.of(
            new FilteredTab(
                "Reverse wait tree",
                "Monitors reverse wait tree for objects selected in the upper table",
                selectedThread -> reverseWaitTreePanel(
                    session, snapshot, selectedThread, null, true)
            ),
            new FilteredTab(
                WAIT_TREE_MERGED_LABEL,
                "Monitors wait tree for objects selected in the upper table",
                selectedThread -> waitTreeView(
                    session, snapshot, selectedThread, null, true)
            ),
            new FilteredTab(
                WAIT_TREE_BY_THREAD_LABEL,
                "Monitors wait tree for objects selected in the upper table",
                selectedThread -> waitTreeView(
                    session, snapshot, selectedThread, null, false)
            ),
            new SupplierTab(() -> new OwnerThreadTree(session))
        ),
        session.getTabLayout()
    ).getComponent();
  }

  /**
   * Each SelectionDetailTab passes the selected FinalizerInfo as monitorFilter. The builder then
   * counts only records whose ownerThreadId equals its id and whose threadId does not.
   */
  @NotNull
  private static JComponent ownerThreadPanel(
      @NotNull AppResources session,
      @NotNull AppModel snapshot) {
    return new TabbedPanel(
        new OwnerThreadTree(session).createView(snapshot),
        List.of(
            new SelectionDetailTab(
                "Reverse wait tree",
                "Monitor reverse wait tree for objects selected in the upper table",
                owner -> reverseWaitTreePanel(
                    session, snapshot, null, owner, true)
            ),
            new SelectionDetailTab(
                WAIT_TREE_MERGED_LABEL,
                "Monitor wait tree for objects selected in the upper table",
                owner -> waitTreeView(
                    session, snapshot, null, owner, true)
            ),
            new SelectionDetailTab(
                WAIT_TREE_BY_THREAD_LABEL,
                "Monitor wait tree for objects selected in the upper table",
                owner -> waitTreeView(
                    session, snapshot, null, owner, false)
            ),
            new NamedTab(
                "Monitor class",
                () -> MonitorClassTree.create(session, true))
        ),
        session.getTabLayout()
    ).getComponent();
  }

  /**
   * A true flag gives the merged view. The builder receives !perThread, so with true it builds no
   * per-thread arrays, and the merged column title and setting are chosen; CallTreePanel gets the
   * flag unchanged. Example: waitTreeView(..., true) gives a builder with perThread false and the
   * title "Monitors wait tree (all threads merged)".
   */
  @NotNull
  private static CallTreePanel waitTreeView(
      @NotNull AppResources session,
      @NotNull AppModel snapshot,
      @Nullable ClassRef threadFilter,
      @Nullable FinalizerInfo monitorFilter,
      boolean perThread) {
    MonitorTreeBuilder builder
        = new MonitorTreeBuilder(threadFilter, monitorFilter, !perThread, null);

    CallTreePanel view = new CallTreePanel(
        session,
        snapshot,
        perThread,
        builder.getDataSets(),
        null,
        "monitors-wait-tree",
        new ColumnFactory(perThread
                ? "Monitors wait tree (all threads merged)"
                : "Monitors wait tree (by thread)"),
        StandardActions.createCommonActions(session),
        perThread
            ? new SettingEntry(SettingKeys.ProbeKeys.MONITOR_WAIT_TREE_ALL_THREADS_MERGED, WAIT_TREE_MERGED_LABEL)
            : new SettingEntry(SettingKeys.ProbeKeys.MONITOR_WAIT_TREE_BY_THREAD, WAIT_TREE_BY_THREAD_LABEL),
        snapshot.getLiveSession() != null
            ? "Results will appear automatically if monitor profiling is started"
            : "This snapshot does not contain recorded monitors data",
        false,
        Scope.OTHER);
    // Each session update passes through fillTrees before reaching the panel, so the measures
    // shared through getDataSets hold that session's totals.
    view.subscribeTo(
        Disposables.sessionUpdates(snapshot, view)
            .map(builder::fillTrees));

    return view;
  }

  /**
   * Computed once from the current session rather than subscribed to updates. Both callers pass
   * true, so the builder merges threads.
   */
  @NotNull
  private static JComponent reverseWaitTreePanel(
      @NotNull AppResources session,
      @NotNull AppModel snapshot,
      @Nullable ClassRef threadFilter,
      @Nullable FinalizerInfo monitorFilter,
      boolean perThread) {
    ProfilingSession profile = snapshot.getSession();
    // fillTrees marks this ancestry for the node id of each counted record. It is then passed to
    // BackTracesPanel together with the same measures.
    Ancestry parentCallback = profile.newAncestry();

    MonitorTreeBuilder builder
        = new MonitorTreeBuilder(threadFilter, monitorFilter, !perThread, parentCallback);
    builder.fillTrees(profile);

    // Empty means no record passed the filters, so a hint message is shown instead of a tree.
    if (parentCallback.isEmpty()) {
      return ClipboardUtil.createMessagePanel("To see back traces select a row in the upper table");
    }

    return new BackTracesPanel(
        session,
        snapshot,
        parentCallback,
        builder.getDataSets(),
        null,
        "monitors-reverse-wait-tree",
        new ColumnFactory("Back traces"),
        StandardActions.createCommonActions(session),
        BackTracesPanel.cpuBackTracesHint,
        true,
        Scope.OTHER);
  }
}

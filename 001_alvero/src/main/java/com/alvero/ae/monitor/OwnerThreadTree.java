/*
 * Lists the threads that owned monitors other threads waited for, with summed wait time and count.
 * It uses a WaitTable keyed by each record's ownerThreadId, resolved to a FinalizerInfo.
 * createView(AppModel) gives an unfiltered table that follows the model's sessions. As a detail
 * tab, createView(ComponentContext) narrows the records by whichever of frame, waiting thread and
 * monitor class the context holds, and shows the context's session once.
 */
package com.alvero.ae.monitor;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.method.AppModel;
import com.alvero.method.CallRecords;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameNode;
import com.alvero.method.ProfilingSession;
import com.alvero.types.ClassRef;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.tabs.DetailTab;

import java.util.function.Predicate;

import javax.swing.JComponent;

/**
 * The threads that owned the monitors other threads waited for, with the time and count of those
 * waits: for the whole session, or as a detail tab for the frame (of the row's thread) or monitor
 * class selected above.
 */
final class OwnerThreadTree extends DetailTab {
  @NotNull private final AppResources session;

  OwnerThreadTree(@NotNull AppResources session) {
    super("Owner thread");
    this.session = session;
  }

  /**
   * All owner threads, following the model's sessions.
   */
  @NotNull
  JComponent createView(@NotNull AppModel snapshot) {
    return createTable(record -> true).follow(snapshot);
  }

  @Override
  public boolean isApplicable(@NotNull ComponentContext context) {
    // Either a frame or a monitor class in the context is enough; a thread alone is not.
    return context.hasData(ContextKeys.profilingSessionKey)
        && (context.hasData(ContextKeys.frameNodeKey) || context.hasData(ContextKeys.classKey));
  }

  @Override
  @NotNull
  public JComponent createView(@NotNull ComponentContext context) {
    ProfilingSession snapshot = context.requireData(ContextKeys.profilingSessionKey);
    FrameNode frame = context.getData(ContextKeys.frameNodeKey);
    ClassRef monitorClass = context.getData(ContextKeys.classKey);
    FinalizerInfo thread = context.getData(ContextKeys.finalizerInfoKey);
    // Each context value that is absent drops its condition. With only a class selected, every
    // record of that class counts, whatever its frame or thread. equals is called on the selected
    // class, so a record with a null monitorClass simply fails the test.
    WaitTable<FinalizerInfo> table = createTable(record ->
        (frame == null || WaitTable.isUnder(snapshot, record, frame.getId()))
        && (thread == null || record.threadId == thread.id)
        && (monitorClass == null || monitorClass.equals(record.monitorClass)));
    table.show(snapshot);
    return table.getComponent();
  }

  @NotNull
  private WaitTable<FinalizerInfo> createTable(@NotNull Predicate<CallRecords.Record> filter) {
    // If find returns null for an id, WaitTable skips that record. The selected row's
    // FinalizerInfo is published under finalizerInfoKey, which MonitorClassTree's byOwner tab
    // needs.
    return new WaitTable<>(session, "Owner thread", new SettingEntry(SettingKeys.ProbeKeys.MONITOR_OWNER_THREAD, "Monitor owner thread"),
        ContextKeys.finalizerInfoKey, (snapshot, record) -> snapshot.getFinalizers().find(record.ownerThreadId), filter);
  }
}

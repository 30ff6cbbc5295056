/*
 * Lists monitor classes with their summed wait time and count, using a WaitTable keyed by each
 * record's monitorClass. createView(AppModel) gives an unfiltered table that reloads on every
 * session update. As a detail tab, isApplicable checks the context first;
 * createView(ComponentContext) then builds a table filtered by what the context holds and shows
 * the context's session once. byOwner decides whether that context must hold an owner thread or a
 * frame.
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
 * The classes of the monitors threads waited for, with the time and count of those waits: for the
 * whole session, or as a detail tab for the owner thread (byOwner) or the frame (of the row's
 * thread) selected above.
 */
final class MonitorClassTree extends DetailTab {
  @NotNull private final AppResources session;
  /**
   * Fixed at creation; it decides both the context key that isApplicable requires and the filter
   * that createView builds.
   */
  private final boolean byOwner;

  private MonitorClassTree(@NotNull AppResources session, boolean byOwner) {
    super("Monitor class");
    this.session = session;
    this.byOwner = byOwner;
  }

  @NotNull
  static MonitorClassTree create(@NotNull AppResources session, boolean byOwner) {
    return new MonitorClassTree(session, byOwner);
  }

  /**
   * All monitor classes, following the model's sessions.
   */
  @NotNull
  JComponent createView(@NotNull AppModel snapshot) {
    // An always-true filter keeps every record that WaitTable itself keeps: those with a monitor
    // class and a wait count above zero.
    return createTable(record -> true).follow(snapshot);
  }

  @Override
  public boolean isApplicable(@NotNull ComponentContext context) {
    // For the frame tab a frame is enough; a selected thread is optional and only narrows the
    // rows.
    return context.hasData(ContextKeys.profilingSessionKey)
        && context.hasData(byOwner ? ContextKeys.finalizerInfoKey : ContextKeys.frameNodeKey);
  }

  @Override
  @NotNull
  public JComponent createView(@NotNull ComponentContext context) {
    ProfilingSession snapshot = context.requireData(ContextKeys.profilingSessionKey);
    WaitTable<ClassRef> table;
    if (byOwner) {
      FinalizerInfo owner = context.requireData(ContextKeys.finalizerInfoKey);
      // Only waits on monitors owned by the selected thread count, matched by id. Such a thread
      // can come from an OwnerThreadTree table, which publishes its selected row under
      // finalizerInfoKey.
      table = createTable(record -> record.ownerThreadId == owner.id);
    } else {
      FrameNode frame = context.requireData(ContextKeys.frameNodeKey);
      FinalizerInfo thread = context.getData(ContextKeys.finalizerInfoKey);
      // A record counts when its frame is the selected frame or lies below it, and, when a thread
      // is also selected, only if that thread did the waiting.
      table = createTable(record -> WaitTable.isUnder(snapshot, record, frame.getId())
          && (thread == null || record.threadId == thread.id));
    }
    // show loads this session once; unlike follow, this table does not reload when the session
    // changes.
    table.show(snapshot);
    return table.getComponent();
  }

  @NotNull
  private WaitTable<ClassRef> createTable(@NotNull Predicate<CallRecords.Record> filter) {
    // The selected class is published under classKey, which is what lets OwnerThreadTree apply as
    // a detail tab below this table.
    return new WaitTable<>(session, "Monitor class", new SettingEntry(SettingKeys.ProbeKeys.MONITOR_CLASS, "Monitor class"),
        ContextKeys.classKey, (snapshot, record) -> record.monitorClass, filter);
  }
}

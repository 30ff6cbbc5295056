/*
 * Produces a full report for one snapshot file in an existing directory. export collects the
 * enabled formats and builds an AppModel over the snapshot. It fills the exporters list with CPU,
 * allocation and class tables, each then written once per format. The summary, probe events with
 * their stacks, telemetry CSVs and charts, and strings follow; each is gated on its content flag
 * and on the format it needs. Unless filters are to be applied, method filters are cleared while
 * the tables are built and set back afterwards.
 */
package com.alvero.help.export;

import com.alvero.ui.treetools.ExportActions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.ui.FilterManager;
import com.alvero.ui.MethodFilter;
import com.alvero.help.NodeBase.classes.ClassListController;
import com.alvero.help.NodeBase.classes.ClassLoadersController;
import com.alvero.help.Scope;
import com.alvero.help.SessionScope;
import com.alvero.help.TreeKind;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ae.hotspots.CalleeListModel;
import com.alvero.help.alloc.ObjectCountingPanel;
import com.alvero.ae.calltree.CallCountingPanel;
import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.ae.calltree.MethodListPanel;
import com.alvero.ae.calltree.TreeModels;
import com.alvero.help.charts.TelemetryChart;
import com.alvero.help.classes.ClassListTables;
import com.alvero.ui.summary.SummaryPanel;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.telemetry.TelemetryPanel;
import com.alvero.help.telemetry.TelemetryView;
import com.alvero.license.LicenseState;
import com.alvero.method.AppModel;
import com.alvero.method.EventTable;
import com.alvero.method.CallTree;
import com.alvero.method.ProfilingModes;
import com.alvero.method.ProfilingSession;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.util.TextUtils;
import com.alvero.util.UiQueue;
import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ReportExporter {
  private final AppResources session;
  /**
   * Filled by the add methods during export, then written in insertion order.
   */
  private final ArrayList<TreeTable<?>> exporters = new ArrayList<>();
  private final File snapshotFile;
  private final File outputDir;

  public ReportExporter(@NotNull AppResources session, @NotNull String snapshotFile, @NotNull String outputDir) {
    this.session = session;
    this.snapshotFile = com.alvero.util.FileUtils.toFile(snapshotFile);
    this.outputDir = com.alvero.util.FileUtils.toFile(outputDir);

    // The output directory must already exist; it is never created here.
    if (!this.outputDir.isDirectory()) {
      throw new IllegalArgumentException("Directory does not exist: " + this.outputDir);
    }
  }

  /**
   * @return always {@code null}
   */
  @Nullable
  @SneakyThrows
  public String export() {
    // A HashSet, so the order in which the formats of one table are written is not fixed.
    Set<ExportFormat> exportFormats = new HashSet<>();
    if (ExportOptions.isTxtEnabled()) {
      exportFormats.add(ExportFormat.TXT);
    }
    if (ExportOptions.isCsvEnabled()) {
      exportFormats.add(ExportFormat.CSV);
    }
    if (ExportOptions.isHtmlEnabled()) {
      exportFormats.add(ExportFormat.HTML);
    }
    if (ExportOptions.isXmlEnabled()) {
      exportFormats.add(ExportFormat.XML);
    }

    FilterManager filterManager = session.getFilterManager();
    LicenseState licenseState = session.getLicenseManager().getLicenseState();

    MethodFilter filters = filterManager.getFilters();
    if (!ExportOptions.isApplyFiltersEnabled()) {
      // The current filters were saved just above, so they can be set back once the tables and
      // summary are written.
      filterManager.setFilters(MethodFilter.NONE);
    }

    // The filters are cleared before the model and the tables are created from filterManager.
    final AppModel model = new AppModel(filterManager, snapshotFile, licenseState);
    addCpuExporters(model);
    addAllocationExporters(model);

    // Which class list is used depends on whether a heap snapshot is found. With a heap,
    // addSnapshotExporters adds the reachable-object class list and the class loaders. Without
    // one, only the class list is added, via ClassListTables, and class loaders are skipped.
    HeapSnapshot snapshot = model.findHeap();
    if (snapshot != null) {
      addSnapshotExporters(model, snapshot);
    } else if (ExportOptions.isClassListEnabled()) {
      exporters.add(ClassListTables.create(session, model));
    }

    // Blocks until the future returned by UiQueue.flush() completes, so that queued work has run
    // before the tables are read.
    UiQueue.flush().join();
    for (TreeTable<?> exporter : exporters) {
      String fileName = exporter.getColumnFactory().getFileName();
      for (ExportFormat format : exportFormats) {
        try {
          ExportActions.exportTable(exporter, format, new File(outputDir, fileName + format.extension),
               session.getSettings());
        } catch (OutOfMemoryError e) {
          // An OutOfMemoryError drops the remaining formats of this table only; the outer loop
          // goes on with the next table.
          System.out.println("Error: out ouf memory exporting '" + fileName + "'; skipping it");
          break;
        }
      }
    }

    // The summary is written only as text, and only when TXT is among the formats.
    if (ExportOptions.isSummaryEnabled() && exportFormats.contains(ExportFormat.TXT)) {
      ExportActions.exportSummary(new SummaryPanel(session, model, model.observeSessions()), ExportFormat.TXT,
           new File(outputDir, "Summary" + ExportFormat.TXT.extension), session.getSettings());
    }

    // Filters are set back here, after every table and the summary. The probe and telemetry
    // exports below run with the saved filters back in place.
    filterManager.setFilters(filters);
    if (ExportOptions.isProbesEnabled()) {

      // Probe events are written only as CSV, one file per event table, named through
      // ColumnFactory like the tables.
      if (exportFormats.contains(ExportFormat.CSV)) {
        ProfilingSession profilingSession = model.getSession();
        // One ancestry is passed to the export of every event table. After that it is handed to
        // exportStacks, which writes a single Stacks file.
        Ancestry stackTraceTree = profilingSession.newAncestry();
        for (EventTable eventTable : profilingSession.getEventStore().getTables()) {
          ExportActions.exportEvents(eventTable, model, new File(outputDir, new ColumnFactory(eventTable.getName()).getFileName() + ExportFormat.CSV.extension),
               stackTraceTree);
        }
        ExportActions.exportStacks(profilingSession, stackTraceTree, new File(outputDir, new ColumnFactory("Stacks").getFileName() + ExportFormat.CSV.extension));
      }
    }

    if (ExportOptions.isTelemetryEnabled() && exportFormats.contains(ExportFormat.CSV)) {
      TelemetryView telemetry = new TelemetryView(session, model, model.observeSessions(), false);
      UiQueue.flush().join();
      // Waits at most one minute for the telemetry view. If it is not ready by then, get throws a
      // TimeoutException, which @SneakyThrows lets leave export without a declaration.
      telemetry.getReadyFuture().get(1, TimeUnit.MINUTES);
      // Each chart gets a CSV named after its descriptor. When charts are enabled, it also gets a
      // PNG with the same base name.
      for (TelemetryPanel panel : telemetry.getChartList().getChartsFuture().get()) {
        TelemetryChart<?> table = panel.getChart();
        File csvFile = new File(outputDir, table.getDescriptor().getFileName() + ExportFormat.CSV.extension);
        try (OutputStreamWriter w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(csvFile)),
                                                           TextUtils.UTF_8)) {
          TableCsvWriter writer = new TableCsvWriter(table, w);
          writer.writeTable();
        }
        if (ExportOptions.isChartsEnabled()) {
          new ImageExporter(table, new File(outputDir, table.getDescriptor().getFileName() + ".png")).writeImage();
        }
      }
    }

    // Strings need both a heap snapshot and the TXT format; otherwise nothing is written.
    if (ExportOptions.isStringsEnabled() && exportFormats.contains(ExportFormat.TXT) && snapshot != null) {
      StringsExporter.write(snapshot, new File(outputDir, "strings" + ExportFormat.TXT.extension));
    }

    return null;
  }

  private void addCpuExporters(@NotNull AppModel model) {
    ActionGroup actionGroup = new ActionGroup();
    // The call-counting list is added only in call-counting mode. Whether the tree-based tables
    // follow depends on hasCallTree below.
    if (model.getSession().getCpuProfilingMode() == CpuProfilingMode.CPU_MODE_CALL_COUNTING && ExportOptions.isCpuMethodListEnabled()) {
      CallCountingPanel panel = new CallCountingPanel(session, model, "call-counting",
                                                       new ColumnFactory("Call counting"), actionGroup, "",
                                                       Scope.CPU, null);
      exporters.add(panel.getTable());
    }

    if (!ProfilingModes.hasCallTree(model.getSession().getCpuProfilingMode())) {
      return;
    }

    // One CallTree feeds the CPU method list and both call-tree tables.
    CallTree methodTree = new CallTree(model, null);
    if (ExportOptions.isCpuMethodListEnabled()) {
      TreeTable<?> table = new MethodListPanel(session, model, Scope.CPU,
                                                                              TreeModels.forMethodList(methodTree, true,
                                                                                                                    true),
                                                                              null,
                                                                              null, "cpu-method-list",
                                                                              new ColumnFactory("Method list (CPU)"),
                                                                              actionGroup, MethodListPanel.METHOD_LIST_DESCRIPTOR,
                                                                              "No methods match the specified pattern",
                                                                              false, model.observeSessions()).getTable();
      exporters.add(table);
    }

    if (ExportOptions.isCallTreeEnabled()) {
      ColumnFactory columnFactory = new ColumnFactory("Call tree (all threads merged)");
      // treeMode is set for the two call-tree tables only; the method list keeps the default.
      columnFactory.treeMode = true;
      TreeTable<?> table = CallTreePanel
        .create(session, model, true,
                                              TreeModels.forCallTree(methodTree, true, TreeKind.STANDARD),
                                              null, "cpu-call-tree-1",
                                              columnFactory, actionGroup, CallTreePanel.allThreadsMerged,
                                              "No methods to show", false, Scope.CPU, model.observeSessions()).getTable();
      exporters.add(table);
    }

    // A second table from the same tree and flag, split by thread instead of merged, with its own
    // id and file name.
    if (ExportOptions.isCallTreeEnabled()) {
      ColumnFactory columnFactory = new ColumnFactory("Call tree (by thread)");
      columnFactory.treeMode = true;
      TreeTable<?> table = CallTreePanel
        .create(session, model, false, TreeModels.forCallTree(methodTree, true, TreeKind.STANDARD),
                                              null,
                                              "cpu-call-tree-2", columnFactory, actionGroup, CallTreePanel.byThread,
                                              "No methods to show", false, Scope.CPU, model.observeSessions()).getTable();
      exporters.add(table);
    }
  }

  private void addSnapshotExporters(@NotNull AppModel model, @NotNull HeapSnapshot snapshot) {
    // Both tables are built over the snapshot's reachable objects.
    ObjectBitSet reachable = snapshot.getReachableSet();

    if (ExportOptions.isClassListEnabled()) {
      // isInteractive returns false for this panel, which is created only to be exported.
      ClassListController controller = new ClassListController(session, model, reachable, false) {
        @Override
        protected boolean isInteractive() {
          return false;
        }
      };
      exporters.add(controller.createPanel().getTable());
    }

    if (ExportOptions.isClassLoadersEnabled()) {
      ClassLoadersController controller = new ClassLoadersController(session, model, reachable);
      exporters.add(controller.createPanel().getTable());
    }
  }

  private void addAllocationExporters(@NotNull AppModel model) {
    // One flag covers both allocation tables. At most one of them is added, chosen by the
    // allocation mode.
    if (!ExportOptions.isAllocMethodListEnabled()) {
      return;
    }
    AllocationProfilingMode allocProfilingMode = model.getAllocationProfilingMode();
    if (allocProfilingMode == AllocationProfilingMode.ALLOC_MODE_OBJECT_COUNTING) {
      ObjectCountingPanel panel = new ObjectCountingPanel(session);
      ProfilingSession profilingSession = model.getSession();
      // join waits for the query to complete before the table is added.
      panel.update(new ObjectCountingPanel.Query(profilingSession, null)).join();
      exporters.add(panel.getTable());
    } else if (ProfilingModes.hasAllocations(allocProfilingMode)) {
      CalleeListModel controller = CalleeListModel.create(session, model);
      ProfilingSession profilingSession = model.getSession();
      controller.update(new CalleeListModel.Query(profilingSession, new SessionScope(profilingSession), null, null)).join();
      exporters.add(controller.getTable());
    }
  }
}

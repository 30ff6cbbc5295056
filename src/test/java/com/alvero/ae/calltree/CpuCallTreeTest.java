/*
 * Records a 1.5 second run of callerMethod once for all tests and opens it as a shared AppModel
 * and AppResources. The tests then exercise the CPU views over it: the merged call tree with
 * hidden calls and undo, the method list, back traces, the merged callees of the recursive nested,
 * a what-if tree that excludes hotCallee, and method search by name. callerMethod reaches
 * hotCallee in three ways: directly, through nested recursing, and through a stream whose lambda
 * calls it. Static helpers find rows by method name (rowsOf, findPath, findFirst, methodOf) and
 * components by type, and waitFor polls a condition on the event dispatch thread; CalleeListTest
 * reuses them. The CPU tree test keeps its frame in a static field so that close can dispose it.
 */
package com.alvero.ae.calltree;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.help.CpuView;
import com.alvero.help.IconRegistry;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AllocationMarker;
import com.alvero.method.CallTree;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.model.CallTreeCalculator;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.context.ComponentContext;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.NodeId;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.settings.Settings;
import com.alvero.ui.FilterManager;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.SwingTests.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CPU views over a recording of a workload whose callerMethod calls hotCallee directly, through
 * a recursive method, and through a chain of stream calls, which the default method filter hides.
 */
class CpuCallTreeTest {
  @TempDir
  static Path dir;
  static AppResources resources;
  static AppModel model;
  static JFrame frame;

  /**
   * Work grows with n, so per call of callerMethod the shares are 100,000 iterations direct,
   * 200,000 through nested and 4 × 50,000 = 200,000 through the stream.
   */
  static double hotCallee(int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) {
      sum += Math.sqrt(i) * Math.sin(i);
    }
    return sum;
  }

  static double nested(int depth) {
    // nested(3) runs with depth 3, 2, 1 and 0, stacking four nested frames above hotCallee, which
    // gives the recursive rows the method list and merged callee tests look at.
    return depth == 0 ? hotCallee(200_000) : nested(depth - 1);
  }

  static double callerMethod() {
    return hotCallee(100_000) + nested(3) + IntStream.range(0, 4).mapToDouble(i -> hotCallee(50_000)).sum();
  }

  @BeforeAll
  static void recordAndOpen() throws Exception {
    File recording = dir.resolve("calls.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      double[] sink = new double[1];
      Thread workload = new Thread(() -> {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
          sink[0] += callerMethod();
        }
      });
      workload.start();
      workload.join();
      r.stop();
      r.dump(recording.toPath());
      assertTrue(sink[0] != 0);
    }
    // The model and the resources are shared by every test; the resources are built on the event
    // dispatch thread.
    model = new AppModel(new FilterManager(), recording, new LoadWarnings(), SnapshotLoadOptions.defaults());
    File settings = dir.resolve("settings.properties").toFile();
    resources = onEdt(() -> new AppResources(new Settings(settings), new IconRegistry(new IconLoader())));
  }

  @AfterAll
  static void close() throws Exception {
    // frame is still null when the CPU tree test did not run or failed before creating it.
    if (frame != null) {
      onEdt(() -> {
        frame.dispose();
        return null;
      });
    }
  }

  @Test
  void cpuViewShowsTheCalleeUnderItsCallerAndExpandsFilteredCalls() throws Exception {
    CpuView view = onEdt(() -> {
      CpuView v = new CpuView(resources, model, null);
      frame = new JFrame("CPU");
      frame.add(v);
      frame.setSize(900, 600);
      frame.setVisible(true);
      return v;
    });
    CallTreePanel merged = find(view, CallTreePanel.class).get(0);
    TreeTable<TreeRowData> table = merged.getTable();
    waitFor(() -> table.getTreeModel().getNodes().length > 0);
    // The cast gives access to update, the registry and the measures used below.
    CallTreeModel tree = (CallTreeModel) table.getTreeModel();
    ProfilingSession session = model.getSession();

    TreeRowData direct = onEdt(() -> findPath(tree, session, "callerMethod", "hotCallee"));
    assertNotNull(direct, "hotCallee under callerMethod");
    // The direct call must have gathered more than 10 in the row's first value, so the later
    // checks do not run on an almost empty branch.
    assertTrue(direct.values[0] > 10, "samples: " + direct.values[0]);
    TreeRowData selected = onEdt(() -> {
      table.select(direct);
      // The reload runs in the same event dispatch task as the selection, and the selected item is
      // read right after it, so the assertion checks that the selection is restored by update.
      tree.update(session);
      return table.getSelectedItem();
    });
    assertEquals("hotCallee", selected == null ? null : methodOf(session, selected), "the selection and its path survive a reload");

    // This path exists only while the filtered stream frames between sum and the lambda's
    // applyAsDouble are hidden.
    TreeRowData lambda = onEdt(() -> findPath(tree, session, "callerMethod", "sum", "applyAsDouble"));
    assertNotNull(lambda, "the stream's filtered calls are hidden between sum() and the lambda's call");
    int hidden = onEdt(() -> CallMarks.countMarks(tree, lambda));
    assertTrue(hidden > 0, "hidden calls: " + hidden);

    onEdt(() -> {
      table.select(lambda);
      // Once unmarked, the hidden frames come back. The registry then holds a change that
      // applyAndPop later reverts, and the lambda's call is no longer reached directly from sum.
      CallMarks.unmarkSubtree(tree, lambda, table);
      return null;
    });
    assertTrue(onEdt(table::getRowCount) > 1, "the tree stays expanded");
    assertTrue(tree.getRegistry().hasMarkedNodes());
    TreeRowData expanded = onEdt(() -> findPath(tree, session, "callerMethod", "sum", "applyAsDouble"));
    assertEquals(null, expanded, "the lambda's call is no longer a child of sum()");
    // The whole tree is searched because the lambda's row has moved below the revealed frames.
    TreeRowData again = onEdt(() -> findFirst(tree, session, "applyAsDouble"));
    assertTrue(onEdt(() -> CallMarks.countMarks(tree, again)) < 1, "no call is hidden above it");

    onEdt(() -> {
      tree.getRegistry().applyAndPop();
      // reload refreshes the table so the reverted marks show before the path is looked up again.
      table.reload();
      return null;
    });
    assertNotNull(onEdt(() -> findPath(tree, session, "callerMethod", "sum", "applyAsDouble")), "undo hides them again");

    TreeRowData kept = onEdt(() -> {
      table.select(findPath(tree, session, "callerMethod", "hotCallee"));
      // Passing the tree's own measures rebuilds the panel, and the direct hotCallee row selected
      // just before must remain selected.
      merged.updateFilters(tree.measures);
      return table.getSelectedItem();
    });
    assertEquals("hotCallee", kept == null ? null : methodOf(session, kept), "the selection survives new measures");
  }

  @Test
  void methodListCountsARecursiveMethodsTimeOnce() throws Exception {
    MethodListPanel panel = onEdt(() -> new MethodListPanel(resources, model, Scope.CPU, cpuMeasures(null), null,
      "cpu-method-list", new ColumnFactory("Method list"), new ActionGroup(), MethodListPanel.METHOD_LIST_DESCRIPTOR, "", false));
    waitFor(() -> panel.getTable().getTreeModel().getNodes().length > 0);
    long[] times = onEdt(() -> {
      long[] result = new long[2];
      for (TreeNode node : panel.getTable().getTreeModel().getNodes()) {
        TreeRowData row = (TreeRowData) node;
        String name = ((SourcePoint) row.data).method.getName();
        // result[0] holds callerMethod's value and result[1] holds nested's.
        if (name.equals("callerMethod")) result[0] = row.values[0];
        if (name.equals("nested")) result[1] = row.values[0];
      }
      return result;
    });
    // With up to four nested frames on one stack, counting each frame would give roughly 4 ×
    // 200,000 / 500,000 = 1.6 times callerMethod's time, so being below it shows the time is
    // counted once.
    assertTrue(times[1] > 0 && times[1] < times[0], "nested " + times[1] + " within callerMethod " + times[0]);
  }

  @Test
  void backTracesOfTheCalleeListItsCaller() throws Exception {
    ProfilingSession session = model.getSession();
    MethodInfo callee = method(session, "hotCallee");
    // The rows come from AllocationMarker.collectAllocations over the call graph for hotCallee,
    // shown with the CPU time measure.
    BackTracesPanel panel = onEdt(() -> new BackTracesPanel(resources, model,
      AllocationMarker.collectAllocations(session.getCallGraph(), callee), cpuMeasures(null), null, "cpu-back-traces",
      new ColumnFactory("Back traces"), new ActionGroup(), null, false, Scope.CPU));
    List<String> callers = onEdt(() -> {
      List<String> names = new ArrayList<>();
      for (TreeRowData top : panel.treeTable.getTreeModel().getNodes()) {
        // Every top row must be hotCallee itself, and its children are the methods that called it.
        assertEquals(callee, ((SourcePoint) top.data).method);
        for (TreeRowData caller : panel.treeTable.getTreeModel().childrenOf(top)) {
          names.add(((SourcePoint) caller.data).method.getName());
        }
      }
      return names;
    });
    assertTrue(callers.contains("callerMethod"), "callers: " + callers);
  }

  @Test
  void mergedCalleesOfARecursiveMethodShowTheCalleeAndTheRecursionMarker() throws Exception {
    ProfilingSession session = model.getSession();
    MethodInfo recursive = method(session, "nested");
    CallTreePanel2 panel = onEdt(() -> new CallTreePanel2(resources, model, new MethodInfo[]{recursive}, cpuMeasures(null),
      "cpu-merged-callees", new ColumnFactory("Merged callees"), new ActionGroup(),
      new SettingEntry(SettingKeys.CPU_METHOD_MERGED_CALLEES, "Method merged callees"), null, null, Scope.CPU));
    TreeTable<TreeNode> table = find(panel, TreeTable.class).get(0);
    long calleeTime = onEdt(() -> {
      // The first root must be the method the panel was opened for.
      TreeNode root = table.getTreeModel().getNodes()[0];
      assertEquals(recursive, ((SourcePoint) ((TreeRowData) root).data).method);
      long time = 0;
      for (TreeNode child : table.getTreeModel().childrenOf(root)) {
        // Only hotCallee children are summed, and more than one may match.
        if (child instanceof TreeRowData row && ((SourcePoint) row.data).method.getName().equals("hotCallee")) {
          time += row.values[0];
        }
      }
      return time;
    });
    assertTrue(calleeTime > 10, "hotCallee below nested: " + calleeTime);
    List<String> cells = onEdt(() -> {
      // expandAll makes every row, the recursion marker rows included, count in getRowCount.
      table.expandAll();
      List<String> texts = new ArrayList<>();
      for (int row = 0; row < table.getRowCount(); row++) {
        texts.add(table.getCellText(row, 0) + " | " + table.getCellText(row, 1));
      }
      return texts;
    });
    // A marker row has text in the first column and an empty second column, so it carries no time
    // value.
    assertTrue(cells.stream().anyMatch(cell -> cell.contains("<Recursive call(s) of ") && cell.endsWith(" | ")), "rows: " + cells);
  }

  @Test
  void excludingTheCalleeRemovesItsSamplesFromTheWhatIfTree() throws Exception {
    ProfilingSession session = model.getSession();
    ProfilingSession whatIf = CallTreeCalculator.excludeMethod(session, model.getObjectFilter(), method(session, "hotCallee"));
    CpuView view = onEdt(() -> new CpuView(resources, model, whatIf));
    CallTreeModel tree = (CallTreeModel) find(view, CallTreePanel.class).get(0).getTable().getTreeModel();
    waitFor(() -> tree.getNodes().length > 0);
    // The three values are the number of hotCallee rows in the what-if tree, the what-if tree's
    // first root value, and the value at index 0 of a TimeColumn over the recording without a
    // what-if session.
    long[] times = onEdt(() -> new long[]{rowsOf(tree, session, "hotCallee").size(), tree.getNodes()[0].values[0],
      new TimeColumn(new CallTree(model, null)).getValue(0)});
    assertEquals(0, times[0], "no hotCallee row is left");
    // The workload's time ends almost entirely in hotCallee, so dropping its samples must leave
    // less than half of the full time.
    assertTrue(times[1] < times[2] / 2, "all threads keep " + times[1] + " of " + times[2]);
  }

  @Test
  void methodByNameFindsTheCallee() throws Exception {
    CpuView view = onEdt(() -> new CpuView(resources, model, null));
    TreeTable<TreeRowData> table = find(view, CallTreePanel.class).get(0).getTable();
    // The query joins the tail of the class name with an upper-case prefix of the method name and
    // must find exactly hotCallee.
    List<MethodInfo> found = onEdt(() -> new MethodNameSearch().findMethods(new ComponentContext(table), "calltreetest.HOTCAL"));
    assertEquals(List.of(method(model.getSession(), "hotCallee")), found);
  }

  static Measure[] cpuMeasures(ProfilingSession whatIf) {
    // A single measure: CPU time over a CallTree of the shared model, with a null what-if meaning
    // the recording itself.
    return new Measure[]{new TimeColumn(new CallTree(model, whatIf))};
  }

  static MethodInfo method(ProfilingSession session, String name) {
    // The search starts at frame index 1 and throws an AssertionError naming the method when no
    // frame matches.
    for (int frame = 1; frame < session.getFrameCount(); frame++) {
      if (session.getFrameMethod(frame).getName().equals(name)) {
        return session.getFrameMethod(frame);
      }
    }
    throw new AssertionError(name);
  }

  /**
   * The row of the last method, reached from a row of the first through rows of the others.
   */
  static TreeRowData findPath(TreeModelBase<TreeRowData> tree, ProfilingSession session, String... methods) {
    // Each row of the first method is tried as a start, in rowsOf's order, until one leads through
    // all the names.
    for (TreeRowData start : rowsOf(tree, session, methods[0])) {
      TreeRowData row = start;
      for (int i = 1; i < methods.length && row != null; i++) {
        TreeRowData next = null;
        for (TreeRowData child : tree.childrenOf(row)) {
          // Without a break, the last matching child wins when several children share the name.
          if (methodOf(session, child).equals(methods[i])) {
            next = child;
          }
        }
        // A null next ends the inner loop, and the search moves on to the next start row.
        row = next;
      }
      if (row != null) {
        return row;
      }
    }
    return null;
  }

  static TreeRowData findFirst(TreeModelBase<TreeRowData> tree, ProfilingSession session, String method) {
    List<TreeRowData> rows = rowsOf(tree, session, method);
    return rows.isEmpty() ? null : rows.get(0);
  }

  static List<TreeRowData> rowsOf(TreeModelBase<TreeRowData> tree, ProfilingSession session, String method) {
    List<TreeRowData> found = new ArrayList<>();
    // pending works as a stack, with the last row pushed taken first, so rows are visited depth
    // first but not in display order.
    ArrayList<TreeRowData> pending = new ArrayList<>(List.of(tree.getNodes()));
    while (!pending.isEmpty()) {
      TreeRowData row = pending.remove(pending.size() - 1);
      if (methodOf(session, row).equals(method)) {
        found.add(row);
      }
      // The children of every row are pushed whether or not it matched, so matches below matches
      // are found too.
      pending.addAll(List.of(tree.childrenOf(row)));
    }
    return found;
  }

  static String methodOf(ProfilingSession session, TreeRowData row) {
    // Rows whose data is not a NodeId, or is the root, give an empty name and so never match a
    // method.
    return row.data instanceof NodeId id && !id.isRoot() ? session.getFrameMethod(id.getId()).getName() : "";
  }

  static <T extends Component> List<T> find(Container root, Class<T> type) throws Exception {
    return onEdt(() -> CallTreeActionsTest.find(root, type));
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // The condition runs on the event dispatch thread every 50 ms, and the test fails once 60
    // seconds have passed.
    long end = System.currentTimeMillis() + 60_000;
    while (!onEdt(condition)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }
}

/*
 * Records a JFR "profile" recording of CpuCallTreeTest.callerMethod, run in a loop on its own
 * thread for about 1.5 seconds, and opens it as an AppModel. It then checks which callees a method
 * list in the CPU view shows once callerMethod is selected in the first CallTreePanel. The check
 * runs twice: once on the recording and once on a what-if session from
 * CallTreeCalculator.excludeMethod that drops nested. calleesOfTheCaller builds a frame for each
 * check and disposes it afterwards. calleeNames reads the rows of the first showing
 * MethodListPanel that has any, and waitFor polls until first the tree and then that list are
 * filled.
 */
package com.alvero.ae.calltree;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.help.CpuView;
import com.alvero.help.IconRegistry;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.model.CallTreeCalculator;
import com.alvero.settings.Settings;
import com.alvero.ui.FilterManager;
import com.alvero.ui.tree.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.ae.calltree.CpuCallTreeTest.find;
import static com.alvero.ae.calltree.CpuCallTreeTest.findPath;
import static com.alvero.SwingTests.onEdt;
import static com.alvero.ae.calltree.CpuCallTreeTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The callee list under the CPU tab's call tree, over a recording of CpuCallTreeTest's workload.
 */
class CalleeListTest {
  @TempDir
  static Path dir;

  @Test
  void selectingTheCallerListsItsCalleesOnlyWithTheTreesTimes() throws Exception {
    File recording = dir.resolve("calls.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      // The sum lives in an array because the lambda may capture only effectively final variables,
      // and asserting it non-zero afterwards makes use of the computed values.
      double[] sink = new double[1];
      Thread workload = new Thread(() -> {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
          sink[0] += CpuCallTreeTest.callerMethod();
        }
      });
      workload.start();
      // Joining before stopping keeps all of the workload's samples inside the recording.
      workload.join();
      r.stop();
      // The dump happens after stop and writes the file that AppModel opens below.
      r.dump(recording.toPath());
      assertTrue(sink[0] != 0);
    }
    AppModel model = new AppModel(new FilterManager(), recording, new LoadWarnings(), SnapshotLoadOptions.defaults());
    AppResources resources = onEdt(() -> new AppResources(new Settings(dir.resolve("settings.properties").toFile()),
      new IconRegistry(new IconLoader())));
    ProfilingSession session = model.getSession();
    // A null what-if session makes the view show the recording's own session.
    List<String> methods = calleesOfTheCaller(resources, model, null);
    assertTrue(methods.contains("hotCallee") && methods.contains("nested"), "callees: " + methods);
    // run frames sit above callerMethod on the workload thread's stacks, so they may show up as
    // callers but never in the callee list.
    assertFalse(methods.contains("run"), "the caller's callers are no callees: " + methods);

    // The frame of nested is looked up by name, and the what-if session leaves out its samples.
    ProfilingSession whatIf = CallTreeCalculator.excludeMethod(session, model.getObjectFilter(),
      CpuCallTreeTest.method(session, "nested"));
    List<String> whatIfMethods = calleesOfTheCaller(resources, model, whatIf);
    // hotCallee is still called directly by callerMethod, so it stays listed while nested
    // disappears.
    assertTrue(whatIfMethods.contains("hotCallee") && !whatIfMethods.contains("nested"), "what-if callees: " + whatIfMethods);
  }

  /**
   * The callees listed under the CPU view's merged tree, of the recording or of a what-if session,
   * when callerMethod is selected.
   */
  static List<String> calleesOfTheCaller(AppResources resources, AppModel model, ProfilingSession whatIf) throws Exception {
    JFrame frame = onEdt(() -> {
      JFrame f = new JFrame("CPU");
      f.add(new CpuView(resources, model, whatIf));
      f.setSize(900, 700);
      f.setVisible(true);
      return f;
    });
    try {
      // The first CallTreePanel found in component order is taken as the merged tree.
      CallTreePanel merged = find(frame.getContentPane(), CallTreePanel.class).get(0);
      TreeTable<TreeRowData> tree = merged.getTable();
      // The tree fills asynchronously, so the search waits for at least one root row.
      waitFor(() -> tree.getTreeModel().getNodes().length > 0);
      // With a single name, findPath returns the first callerMethod row that rowsOf finds anywhere
      // in the tree.
      TreeRowData caller = onEdt(() -> findPath(tree.getTreeModel(), model.getSession(), "callerMethod"));
      assertNotNull(caller);
      onEdt(() -> {
        tree.select(caller);
        return null;
      });
      // The callee list fills only after the selection, so this polls until some showing method
      // list has rows.
      waitFor(() -> !calleeNames(frame.getContentPane()).isEmpty());
      return onEdt(() -> calleeNames(frame.getContentPane()));
    } finally {
      // Disposing in finally closes the window even when an assertion above fails.
      onEdt(() -> {
        frame.dispose();
        return null;
      });
    }
  }

  /**
   * The methods of the shown method list that has rows; read on the event dispatch thread.
   */
  static List<String> calleeNames(Container root) {
    List<String> names = new ArrayList<>();
    // Only a showing list counts, so lists on hidden tabs are skipped.
    if (root instanceof MethodListPanel list && list.isShowing()) {
      for (TreeNode row : list.getTable().getTreeModel().getNodes()) {
        names.add(((SourcePoint) ((TreeRowData) row).data).method.getName());
      }
    }
    for (Component child : root.getComponents()) {
      // The search descends only while nothing has been found, so the first showing list with rows
      // wins in component order, while a showing but empty list lets the search go on.
      if (names.isEmpty() && child instanceof Container container) {
        names.addAll(calleeNames(container));
      }
    }
    return names;
  }
}

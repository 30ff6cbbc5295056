/*
 * Drives the call-tree popup actions through real key presses and checks the tabs they open.
 * recordAndOpen records about 1.5 s of callerMethod, which allocates long arrays and calls
 * hotCallee, opens the recording in the main window and waits until the CPU call tree has rows.
 * The static resources and status panel are then shared by the four ordered tests. Helpers run
 * Swing work on the event thread through onEdt, select a method row by breadth-first search, send
 * keys with Robot and wait until the selected tab has a given title.
 */
package com.alvero.ae.calltree;

import com.alvero.actions.BackTraceAction;
import com.alvero.actions.CpuAction;
import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.help.Scope;
import com.alvero.help.TabbedPane;
import com.alvero.method.CallTree;
import com.alvero.method.NodeId;
import com.alvero.method.ProfilingSession;
import com.alvero.model.CallTreeCalculator;
import com.alvero.settings.Settings;
import com.alvero.ui.tree.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.ae.calltree.CpuCallTreeTest.method;
import static com.alvero.SwingTests.onEdt;
import static com.alvero.ae.calltree.CpuCallTreeTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The call-tree popup actions of a recording opened in the main window (under Xvfb), run by their
 * shortcuts on the CPU tab's merged call tree: callerMethod calls hotCallee and allocates. Method by
 * name runs last, as the window keeps no focus after its dialog without a window manager.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CallTreeActionsTest {
  @TempDir
  static Path dir;
  static AppResources resources;
  static SessionStatusPanel status;
  /**
   * The arrays that callerMethod allocates are stored in this static field, so the allocations
   * stay observable.
   */
  static Object[] sink = new Object[64];

  static double hotCallee(int n) {
    double sum = 0;
    // Math work on n values gives hotCallee its own CPU samples.
    for (int i = 0; i < n; i++) {
      sum += Math.sqrt(i) * Math.sin(i);
    }
    return sum;
  }

  static double callerMethod() {
    // Each call makes 200 allocations of 1024 longs, written round-robin into the 64 slots, which
    // gives callerMethod its allocation records.
    for (int i = 0; i < 200; i++) {
      sink[i % sink.length] = new long[1024];
    }
    // Calling hotCallee here makes it callerMethod's callee in the CPU tree.
    return hotCallee(100_000);
  }

  @BeforeAll
  static void recordAndOpen() throws Exception {
    File recording = dir.resolve("calls.jfr").toFile();
    // The built-in profile configuration records execution samples and allocation events, which
    // the CPU and allocation checks read.
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      double sum = 0;
      long end = System.currentTimeMillis() + 1500;
      while (System.currentTimeMillis() < end) {
        sum += callerMethod();
      }
      r.stop();
      r.dump(recording.toPath());
      // Using the sum keeps the loop's result live.
      assertTrue(sum != 0);
    }
    // The settings file goes in a subdirectory of the temp dir, apart from the recording.
    File settings = dir.resolve("settings").resolve("settings.properties").toFile();
    resources = onEdt(() -> new AppResources(new Settings(settings), new IconRegistry(new IconLoader())));
    onEdt(() -> {
      resources.getMainWindow().setVisible(true);
      return null;
    });
    // Opening runs later on the event thread, so the waitFor below can poll from the test thread.
    SwingUtilities.invokeLater(() -> SnapshotLoader.open(resources, recording, null));
    // The wait passes once a SessionStatusPanel tab exists and its first CallTreePanel has at
    // least one top-level node; the last such panel found wins.
    waitFor(() -> {
      TabbedPane tabs = resources.getMainWindow().getTabs();
      for (int i = 0; i < tabs.getTabCount(); i++) {
        // The matched panel goes into the static field that every test uses.
        if (tabs.getComponentAt(i) instanceof SessionStatusPanel panel) {
          status = panel;
        }
      }
      return status != null && !find(status, CallTreePanel.class).isEmpty()
        && find(status, CallTreePanel.class).get(0).getTable().getTreeModel().getNodes().length > 0;
    });
  }

  @AfterAll
  static void closeWindow() throws Exception {
    onEdt(() -> {
      resources.getMainWindow().dispose();
      return null;
    });
  }

  @Test
  @Order(1)
  void methodBackTracesOfTheCalleeListItsCaller() throws Exception {
    // Ctrl+Shift+M on the hotCallee row opens its method back traces.
    press(selectInCpuTree(0, "hotCallee"), KeyEvent.VK_M, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT);
    BackTracesPanel panel = (BackTracesPanel) waitForTab("Back traces of hotCallee()");
    // The children of each top node in the back traces are callers, so callerMethod must be among
    // them.
    assertTrue(callersIn(panel.treeTable).contains("callerMethod"), "callers: " + callersIn(panel.treeTable));

    ProfilingSession session = status.getConfig().getSession();
    // Built directly rather than through keys, with the ALLOCATIONS scope, so that callerMethod's
    // back traces carry allocation counts.
    BackTracesPanel allocations = onEdt(() -> BackTraceAction.createBackTraces(resources, new CallTree(status.getConfig(), null),
      method(session, "callerMethod"), null, Scope.ALLOCATIONS));
    List<TreeRowData> tops = onEdt(() -> List.of(allocations.treeTable.getTreeModel().getNodes()));
    // A positive first value in the first top row means callerMethod allocated objects.
    assertTrue(!tops.isEmpty() && tops.get(0).values[0] > 0, "allocated objects of callerMethod");
  }

  @Test
  @Order(2)
  void methodMergedCalleesOfTheCallerShowTheCallee() throws Exception {
    // Ctrl+M without Shift opens the merged callees instead of the back traces.
    press(selectInCpuTree(0, "callerMethod"), KeyEvent.VK_M, KeyEvent.VK_CONTROL);
    CallTreePanel2 panel = (CallTreePanel2) waitForTab("Merged callees of callerMethod()");
    assertTrue(calleesIn(panel).contains("hotCallee"), "callees: " + calleesIn(panel));
  }

  @Test
  @Order(3)
  void mergedCalleesOfAWhatIfTreeCountItsTimes() throws Exception {
    ProfilingSession session = status.getConfig().getSession();
    // A what-if session with hotCallee excluded, so its time must no longer appear as a callee.
    ProfilingSession whatIf = CallTreeCalculator.excludeMethod(session, status.getConfig().getObjectFilter(),
      method(session, "hotCallee"));
    int tab = onEdt(() -> {
      // The what-if tab is attached to the status tabs and found again by its title, so
      // selectInCpuTree can use its index.
      CpuAction.cpuWhatIfBackTraces(resources, status.getConfig(), whatIf).attachTo(status.getTabs());
      return status.getTabs().indexOfTab("CPU (What-If)");
    });
    press(selectInCpuTree(tab, "callerMethod"), KeyEvent.VK_M, KeyEvent.VK_CONTROL);
    CallTreePanel2 panel = (CallTreePanel2) waitForTab("Merged callees of callerMethod()");
    // calleesIn counts only callees with a positive first value, so hotCallee is absent once its
    // time is removed.
    assertFalse(calleesIn(panel).contains("hotCallee"), "callees without hotCallee's time: " + calleesIn(panel));
  }

  @Test
  @Order(4)
  void methodByNameOpensTheMergedCalleesOfTheMethodFound() throws Exception {
    TreeTable<TreeRowData> table = selectInCpuTree(0, "hotCallee");
    // The tab count before the dialog is kept to check that exactly one tab is added.
    int tabs = onEdt(() -> status.getTabs().getTabCount());
    // Ctrl+Shift+N opens the method-by-name dialog.
    press(table, KeyEvent.VK_N, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT);
    AtomicReference<JDialog> dialog = new AtomicReference<>();
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        // The dialog is taken to be any showing JDialog that holds a JOptionPane.
        if (window instanceof JDialog d && d.isShowing() && !find(d, JOptionPane.class).isEmpty()) {
          dialog.set(d);
        }
      }
      return dialog.get() != null;
    });
    onEdt(() -> {
      // Enters ActionsTest.callerMethod in the first text field, then clicks every button labelled
      // OK.
      find(dialog.get(), JTextField.class).get(0).setText("ActionsTest.callerMethod");
      for (JButton button : find(dialog.get(), JButton.class)) {
        if (button.getText().equals("OK")) {
          button.doClick();
        }
      }
      return null;
    });
    CallTreePanel2 panel = (CallTreePanel2) waitForTab("Merged callees of callerMethod()");
    // Exactly one new tab shows that the dialog opened a single merged-callees view.
    assertEquals(tabs + 1, (int) onEdt(() -> status.getTabs().getTabCount()));
    assertTrue(calleesIn(panel).contains("hotCallee"), "callees: " + calleesIn(panel));
  }

  /**
   * Selects the given tab and searches the tree of its first CallTreePanel, breadth-first, for the
   * first non-root row whose frame method has the given name. It selects that row, then waits
   * until the table is the permanent focus owner in a focused window, so the next key press
   * reaches it. When no row matches, it fails with the name as the message.
   */
  static TreeTable<TreeRowData> selectInCpuTree(int tab, String name) throws Exception {
    TreeTable<TreeRowData> table = onEdt(() -> {
      status.getTabs().setSelectedIndex(tab);
      return find((Container) status.getTabs().getComponentAt(tab), CallTreePanel.class).get(0).getTable();
    });
    ProfilingSession session = status.getConfig().getSession();
    onEdt(() -> {
      ArrayList<TreeRowData> pending = new ArrayList<>(List.of(table.getTreeModel().getNodes()));
      while (!pending.isEmpty()) {
        TreeRowData row = pending.remove(0);
        // Rows whose data is not a NodeId, and the root, are only expanded and never selected.
        if (row.data instanceof NodeId id && !id.isRoot() && session.getFrameMethod(id.getId()).getName().equals(name)) {
          table.select(row);
          return null;
        }
        pending.addAll(List.of(table.getTreeModel().childrenOf(row)));
      }
      throw new AssertionError(name);
    });
    onEdt(() -> table.requestFocusInWindow());
    // Robot key events go to the focus owner, so the method returns only after the table has
    // focus.
    waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == table
      && SwingUtilities.getWindowAncestor(table).isFocused());
    return table;
  }

  static void press(Component target, int key, int... modifiers) throws Exception {
    Robot robot = new Robot();
    // A 20 ms delay between Robot events gives the event queue time to handle each key.
    robot.setAutoDelay(20);
    for (int modifier : modifiers) {
      // All modifiers are held down before the key, which forms a chord such as Ctrl+Shift+M.
      robot.keyPress(modifier);
    }
    robot.keyPress(key);
    robot.keyRelease(key);
    // Modifiers are released in the reverse of the order they were pressed.
    for (int i = modifiers.length - 1; i >= 0; i--) {
      robot.keyRelease(modifiers[i]);
    }
  }

  /**
   * Polls until the selected tab has exactly this title, then returns its component; unselected
   * tabs with the same title are ignored.
   */
  static Component waitForTab(String title) throws Exception {
    AtomicReference<Component> tab = new AtomicReference<>();
    waitFor(() -> {
      TabbedPane tabs = status.getTabs();
      int index = tabs.getSelectedIndex();
      if (index >= 0 && title.equals(tabs.getTitleAt(index))) {
        tab.set(tabs.getComponentAt(index));
      }
      return tab.get() != null;
    });
    return tab.get();
  }

  static List<String> callersIn(TreeTable<TreeRowData> table) throws Exception {
    return onEdt(() -> {
      List<String> names = new ArrayList<>();
      for (TreeRowData top : table.getTreeModel().getNodes()) {
        for (TreeRowData caller : table.getTreeModel().childrenOf(top)) {
          // Each child of a top node is cast to SourcePoint, and its method name is collected.
          names.add(((SourcePoint) caller.data).method.getName());
        }
      }
      return names;
    });
  }

  @SuppressWarnings("unchecked")
  static List<String> calleesIn(CallTreePanel2 panel) throws Exception {
    // The first TreeTable inside the panel is taken as the callees table.
    TreeTable<TreeNode> table = find(panel, TreeTable.class).get(0);
    return onEdt(() -> {
      List<String> names = new ArrayList<>();
      // Only children of the first top node are read, and only those whose first value is positive
      // are kept.
      for (TreeNode child : table.getTreeModel().childrenOf(table.getTreeModel().getNodes()[0])) {
        if (child instanceof TreeRowData row && row.values[0] > 0) {
          names.add(((SourcePoint) row.data).method.getName());
        }
      }
      return names;
    });
  }

  /**
   * Walks the component tree breadth-first from root, root included, and collects every component
   * of the type in visit order.
   */
  static <T extends Component> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    ArrayList<Component> pending = new ArrayList<>(List.of(root));
    while (!pending.isEmpty()) {
      Component c = pending.remove(0);
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Container container) {
        pending.addAll(List.of(container.getComponents()));
      }
    }
    return found;
  }
}

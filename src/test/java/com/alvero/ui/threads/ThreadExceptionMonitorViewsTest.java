/*
 * A one-time setup records a short workload with the platform flight recorder and loads it into a
 * single AppModel that all tests share. The tests then build the threads, deadlock, exception,
 * class-diff and monitor views from that model and read their table cells back. Every Swing step
 * goes through onEdt, and views that fill later are polled with waitFor until a probe returns
 * non-null. The find, select and rowOf helpers walk components and rows by type, tab title and
 * cell text. The last test writes a heap dump with a parked thread instead and reads its thread
 * dump.
 */
package com.alvero.ui.threads;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.ae.an.stacktrace.CopyAllStackTracesAction;
import com.alvero.ae.an.stacktrace.CopyStackTraceAction;
import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.settings.Settings;
import com.alvero.ui.FilterManager;
import com.alvero.ui.StyledCell;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.threaddump.ThreadDumpPanel;
import com.alvero.ui.threaddump.ThreadRow;
import com.alvero.ui.tree.TreeTable;
import com.alvero.actions.MonitorsAction;
import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.ae.monitor.MonitorProfilingPanel;
import com.alvero.help.TabbedPane;
import com.alvero.method.DeadlockRecord;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.NodeId;
import com.alvero.method.ProfilingSession;
import com.alvero.types.ClassRef;
import com.alvero.ui.classlist.ClassListView;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.deadlocks.DeadlockView;
import com.alvero.ui.exceptions.ExceptionClassListFactory;
import com.alvero.ui.exceptions.ExceptionViews;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.sun.management.HotSpotDiagnosticMXBean;
import io.reactivex.rxjava3.core.Observable;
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
 * The Threads, Exceptions and Monitors views of a recording of a workload that throws a known
 * exception and blocks one thread on a lock another thread holds.
 */
class ThreadExceptionMonitorViewsTest {
  /**
   * The exception tree and the class list must each count exactly this many throws.
   */
  static final int THROWN = 7;

  /**
   * It is static so the one-time setup can write the recording and settings here for the whole
   * class.
   */
  @TempDir
  static Path dir;
  static AppResources resources;
  /**
   * Both fields are set once in record and shared by every test; no test reloads them.
   */
  static AppModel model;

  static final class WorkloadException extends RuntimeException {
  }

  /**
   * A class of its own, so the deadlock and monitor views can be matched by its name.
   */
  static final class SharedLock {
  }

  static final SharedLock LOCK = new SharedLock();

  /**
   * Throwing from this method gives the exception tree a failingMethod node to find.
   */
  static void failingMethod() {
    throw new WorkloadException();
  }

  /**
   * Holds the lock for 400 ms, long enough for the waiter, started 100 ms later, to block on
   * entry.
   */
  static void holdLock() {
    synchronized (LOCK) {
      sleep(400);
    }
  }

  /**
   * The waiter first blocks entering the monitor, then waits on it; when the 100 ms wait times out
   * it must re-enter while the holder still has the lock, so it shows both blocked and waiting
   * states.
   */
  static void enterLock() {
    synchronized (LOCK) {
      try {
        LOCK.wait(100);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Turns interruption into an unchecked exception, so thread bodies can be plain method
   * references.
   */
  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  @BeforeAll
  static void record() throws Exception {
    File recording = dir.resolve("threads.jfr").toFile();
    // Exception throw events are enabled with stack traces, so each throw is tied to
    // failingMethod.
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.enable("jdk.JavaExceptionThrow").withStackTrace();
      r.start();
      Thread holder = new Thread(ThreadExceptionMonitorViewsTest::holdLock, "holder");
      holder.start();
      // Gives the holder time to take the lock before the waiter starts.
      sleep(100);
      Thread waiter = new Thread(ThreadExceptionMonitorViewsTest::enterLock, "waiter");
      waiter.start();
      for (int i = 0; i < THROWN; i++) {
        try {
          failingMethod();
        } catch (WorkloadException e) {
          // counted by the recording
        }
      }
      // Both threads are joined before stopping, so their whole lock history is in the recording.
      holder.join();
      waiter.join();
      r.stop();
      r.dump(recording.toPath());
    }
    model = new AppModel(new FilterManager(), recording, new LoadWarnings(), SnapshotLoadOptions.defaults());
    resources = onEdt(() -> new AppResources(new Settings(new File(dir.toFile(), "settings.properties")), new IconRegistry(new IconLoader())));
  }

  @AfterAll
  static void closeWindow() throws Exception {
    onEdt(() -> {
      resources.getMainWindow().dispose();
      return null;
    });
  }

  @Test
  void threadsViewListsThreadsWithStatesAndCopiesStacks() throws Exception {
    JComponent view = onEdt(() -> ThreadsPanel.create(resources, model));
    // find also returns its root when that is already a ThreadsPanel, so a wrapping component or
    // the panel itself both work.
    ThreadsPanel panel = find(view, ThreadsPanel.class);
    @SuppressWarnings("unchecked")
    TreeTable<ThreadDumpElement> table = onEdt(() -> find(panel, TreeTable.class));
    // Thread rows start with the quoted thread name in column 0, and rows of stack frames follow
    // each of them.
    int waiterRow = onEdt(() -> {
      for (int row = 0; row < table.getRowCount(); row++) {
        if (table.getCellText(row, 0).startsWith("\"waiter\"")) return row;
      }
      return -1;
    });
    assertTrue(waiterRow >= 0, "no waiter thread");
    String states = onEdt(() -> cellText(table, waiterRow, 2));
    assertTrue(states.contains("Blocked") && states.contains("Waiting"), states);

    String stack = onEdt(() -> {
      // The row below the thread row is a frame row, yet the context still resolves it to the
      // thread.
      table.selectRow(waiterRow + 1);
      ThreadDumpElement thread = new ComponentContext(table).getData(com.alvero.ui.context.ContextKeys.threadNodeKey);
      assertTrue(thread instanceof ThreadRow);
      CopyStackTraceAction copy = new CopyStackTraceAction(resources);
      copy.update(new ComponentContext(table));
      assertTrue(copy.isEnabled());
      // The copy goes through the system clipboard, which a headless run lacks, so there only the
      // enabled state is checked and stack stays null.
      if (GraphicsEnvironment.isHeadless()) return null;
      copy.perform(new ComponentContext(table));
      return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    });
    if (stack != null) {
      assertTrue(stack.startsWith("\"waiter\""), stack);
      // The copied text must contain the enterLock frame, qualified with this class's full name.
      assertTrue(stack.contains("at " + ThreadExceptionMonitorViewsTest.class.getName() + ".enterLock("), stack);
    }
    assertTrue(onEdt(() -> {
      CopyAllStackTracesAction copyAll = new CopyAllStackTracesAction(resources);
      copyAll.update(new ComponentContext(table));
      return copyAll.isEnabled();
    }));
  }

  @Test
  void deadlockViewListsTheBlockedThreadWithItsOwnerAndLock() throws Exception {
    // The workload only blocks for a while and never deadlocks, so a deadlock record linking the
    // waiter to the holder on SharedLock is added to the loaded session directly.
    ProfilingSession session = model.getSession();
    FinalizerInfo waiter = thread(session, "waiter");
    FinalizerInfo holder = thread(session, "holder");
    // The last argument, 255, is shown in hex after the class name, as the expected @ff below
    // traces.
    session.getCallGraph().getDeadlocks().add(new DeadlockRecord(waiter.id, holder.id, 0, 0,
        ClassRef.of(session.getConstantPool(), SharedLock.class.getName()), 255));
    DeadlockView view = onEdt(() -> new DeadlockView(resources, Observable.just(session)));
    @SuppressWarnings("unchecked")
    TreeTable<ThreadDumpElement> table = onEdt(() -> find(view, TreeTable.class));
    // The table can still be empty right after construction, so it is polled until a first row
    // appears.
    String[] cells = waitFor(() -> table.getRowCount() == 0 ? null
        : new String[]{table.getCellText(0, 0), cellText(table, 0, 1), cellText(table, 0, 2)});
    assertEquals("\"waiter\"", cells[0]);
    assertEquals("holder", cells[1].trim());
    assertEquals(SharedLock.class.getName() + "@ff", cells[2].trim());
  }

  @Test
  void exceptionTreeAndClassListCountTheThrowsOfTheThrowingMethod() throws Exception {
    // show puts the view in a visible frame, which the finally block disposes.
    JFrame frame = show(ExceptionViews.createView(resources, model));
    try {
      TreeTable<?> tree = onEdt(() -> find(frame, CallTreePanel.class).getTable());
      String count = waitFor(() -> {
        // The tree is expanded on each poll so that a failingMethod node at any depth is among the
        // rows rowOf scans.
        tree.expandAll();
        int row = rowOf(tree, "failingMethod");
        return row < 0 ? null : tree.getCellText(row, 1);
      });
      assertEquals(String.valueOf(THROWN), count.trim());

      ClassListView classes = onEdt(() -> find(frame, ClassListView.class));
      // Selects every tab with this title anywhere in the frame, which brings the class list into
      // view.
      onEdt(() -> {
        select(frame, "Exceptions by class");
        return null;
      });
      TreeTable<?> classTable = onEdt(() -> find(classes, TreeTable.class));
      String byClass = waitFor(() -> {
        int row = rowOf(classTable, WorkloadException.class.getName());
        return row < 0 ? null : classTable.getCellText(row, 1);
      });
      assertEquals(String.valueOf(THROWN), byClass.trim());
    } finally {
      onEdt(() -> {
        frame.dispose();
        return null;
      });
    }
  }

  @Test
  void classDiffListGivesTheDifferenceOfTwoSessions() throws Exception {
    // A new session from the model is compared with the loaded one; the expected cells are a
    // difference of +THROWN, then 0 and THROWN for the two sessions.
    ClassListView diff = onEdt(() -> ExceptionClassListFactory.createClassDiffList(resources, model.createSession(), model.getSession()));
    TreeTable<?> table = onEdt(() -> find(diff, TreeTable.class));
    String[] cells = waitFor(() -> {
      int row = rowOf(table, WorkloadException.class.getName());
      return row < 0 ? null : new String[]{table.getCellText(row, 1), table.getCellText(row, 2), table.getCellText(row, 3)};
    });
    assertEquals("+" + THROWN, cells[0].trim());
    assertEquals("0", cells[1].trim());
    assertEquals(String.valueOf(THROWN), cells[2].trim());
  }

  @Test
  void monitorViewsHoldTheBlockedMethodAndTheOwnerThread() throws Exception {
    // attachTo places the monitors view in a tabbed pane, and show then puts that pane in a frame.
    JFrame frame = show(MonitorsAction.createMonitorsView(resources, model).attachTo(new TabbedPane()));
    try {
      TreeTable<?> tree = onEdt(() -> find(frame, CallTreePanel.class).getTable());
      String waitTime = waitFor(() -> {
        tree.expandAll();
        int row = rowOf(tree, "enterLock");
        return row < 0 ? null : tree.getCellText(row, 2);
      });
      // Thousands separators are stripped before parsing, and the value must be at least 100, the
      // timeout passed to wait.
      assertTrue(Long.parseLong(waitTime.trim().replace(",", "")) >= 100, waitTime);

      onEdt(() -> {
        select(frame, "Owner thread");
        return null;
      });
      String ownerCount = waitFor(() -> {
        // The pages are looked up inside the probe so each poll uses whichever page is selected at
        // that moment.
        JTabbedPane pages = find(find(frame, MonitorProfilingPanel.class), JTabbedPane.class);
        TreeTable<?> owners = find(pages.getSelectedComponent(), TreeTable.class);
        // While the selected page has no table yet, the probe returns null and polling goes on.
        int row = owners == null ? -1 : rowOf(owners, "holder");
        return row < 0 ? null : owners.getCellText(row, 2);
      });
      assertTrue(Long.parseLong(ownerCount.trim()) >= 1, ownerCount);

      // The details of the waiter's row count its own waits only, even over the root frame, where the
      // main thread's joins of both threads wait as well.
      JTabbedPane pages = onEdt(() -> find(find(frame, MonitorProfilingPanel.class), JTabbedPane.class));
      onEdt(() -> {
        select(pages, "Wait tree – By thread");
        return null;
      });
      // Waits until the by-thread tree has more than one row before anything is selected in it.
      TreeTable<?> byThread = waitFor(() -> {
        TreeTable<?> table = find(find(pages.getSelectedComponent(), CallTreePanel.class), TreeTable.class);
        return table.getRowCount() > 1 ? table : null;
      });
      onEdt(() -> {
        ContextRegistry.putSupplier(byThread, ContextKeys.frameNodeKey, () -> new NodeId(0));
        // rowOf matches by substring, so the first row whose first cell contains waiter is
        // selected.
        byThread.selectRow(rowOf(byThread, "waiter"));
        return null;
      });
      // Only the holder owned the lock the waiter waited on, and its class is SharedLock, so each
      // detail tab has a single row.
      assertEquals("[holder]", detailRows(pages, "Owner thread"));
      assertEquals("[" + SharedLock.class.getName() + "]", detailRows(pages, "Monitor class"));
    } finally {
      onEdt(() -> {
        frame.dispose();
        return null;
      });
    }
  }

  @Test
  void threadDumpOfAHeapDumpShowsEachThreadWithItsStack() throws Exception {
    // The latch keeps the parked thread waiting until the dump is written.
    CountDownLatch release = new CountDownLatch(1);
    Thread parked = new Thread(() -> awaitIn(release), "parked");
    parked.start();
    File dump = dir.resolve("threads.hprof").toFile();
    try {
      while (parked.getState() != Thread.State.WAITING) Thread.sleep(10);
      // With true, the dump holds only live objects.
      ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
    } finally {
      // The latch is released in finally, so the thread ends even if the dump fails.
      release.countDown();
    }
    AppModel heap = new AppModel(new FilterManager(), dump, new LoadWarnings(), SnapshotLoadOptions.defaults());
    JComponent view = onEdt(() -> ThreadDumpPanel.create(resources, heap));
    @SuppressWarnings("unchecked")
    TreeTable<ThreadDumpElement> table = onEdt(() -> find(view, TreeTable.class));
    String frame = "at " + ThreadExceptionMonitorViewsTest.class.getName() + ".awaitIn(";
    boolean found = onEdt(() -> {
      int row = rowOf(table, "\"parked\"");
      assertTrue(row >= 0, "no parked thread");
      // Starting below the thread row, this scans only its frame rows and stops at the next row
      // beginning with a quote, which is the next thread.
      for (row++; row < table.getRowCount() && !table.getCellText(row, 0).startsWith("\""); row++) {
        if (table.getCellText(row, 0).startsWith(frame)) return true;
      }
      return false;
    });
    assertTrue(found);
  }

  static void awaitIn(CountDownLatch latch) {
    try {
      latch.await();
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Throws NoSuchElementException when no thread of that name is in the session.
   */
  static FinalizerInfo thread(ProfilingSession session, String name) {
    return session.getFinalizers().getAll().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
  }

  /**
   * The first cells of the rows of the wait tree page's detail tab.
   */
  static String detailRows(JTabbedPane pages, String tab) throws Exception {
    // The tab is selected again on each poll, and a missing or empty table counts as not ready.
    return waitFor(() -> {
      JTabbedPane details = find(pages.getSelectedComponent(), JTabbedPane.class);
      select(details, tab);
      TreeTable<?> table = find(details.getSelectedComponent(), TreeTable.class);
      if (table == null || table.getRowCount() == 0) return null;
      List<String> rows = new ArrayList<>();
      for (int row = 0; row < table.getRowCount(); row++) rows.add(table.getCellText(row, 0).trim());
      return rows.toString();
    });
  }

  /**
   * Returns the text that the column's renderer shows; the cast needs that renderer to be a
   * StyledCell.
   */
  static String cellText(TreeTable<?> table, int row, int column) {
    return ((StyledCell) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
  }

  /**
   * Returns the first row whose column 0 contains the text rather than equals it, or -1 when there
   * is none.
   */
  static int rowOf(TreeTable<?> table, String text) {
    for (int row = 0; row < table.getRowCount(); row++) {
      if (table.getCellText(row, 0).contains(text)) return row;
    }
    return -1;
  }

  /**
   * Walks the whole component tree and selects the tab with this exact title in every tabbed pane
   * it meets, nested ones included.
   */
  static void select(Component root, String title) {
    if (root instanceof JTabbedPane tabs) {
      for (int i = 0; i < tabs.getTabCount(); i++) {
        if (tabs.getTitleAt(i).equals(title)) tabs.setSelectedIndex(i);
      }
    }
    if (root instanceof Container container) {
      for (Component child : container.getComponents()) select(child, title);
    }
  }

  /**
   * The frame is 900 by 600 and visible, and the caller must dispose it.
   */
  static JFrame show(JComponent view) throws Exception {
    return onEdt(() -> {
      JFrame frame = new JFrame();
      frame.add(view);
      frame.setSize(900, 600);
      frame.setVisible(true);
      return frame;
    });
  }

  /**
   * Runs the probe on the event thread until it gives a value, for up to a minute.
   */
  static <T> T waitFor(Callable<T> probe) throws Exception {
    // The deadline is checked only after a null result, so a probe that succeeds late still
    // passes; between tries the calling thread sleeps 100 ms off the event thread.
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      T value = onEdt(probe);
      if (value != null) return value;
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(100);
    }
  }

  /**
   * Depth-first search that returns the first component of the type, the root included, or null
   * when there is none.
   */
  static <T> T find(Component root, Class<T> type) {
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof Container container) {
      for (Component child : container.getComponents()) {
        T found = find(child, type);
        if (found != null) return found;
      }
    }
    return null;
  }
}

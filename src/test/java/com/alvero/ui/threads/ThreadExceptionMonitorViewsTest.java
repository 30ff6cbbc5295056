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
import com.alvero.ui.threaddump.ThreadRow;
import com.alvero.ui.tree.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Threads, Exceptions and Monitors views of a recording of a workload that throws a known
 * exception and blocks one thread on a lock another thread holds.
 */
class ThreadExceptionMonitorViewsTest {
  static final int THROWN = 7;

  @TempDir
  static Path dir;
  static AppResources resources;
  static AppModel model;

  static final class WorkloadException extends RuntimeException {
  }

  static final class SharedLock {
  }

  static final SharedLock LOCK = new SharedLock();

  static void failingMethod() {
    throw new WorkloadException();
  }

  static void holdLock() {
    synchronized (LOCK) {
      sleep(400);
    }
  }

  static void enterLock() {
    synchronized (LOCK) {
      try {
        LOCK.wait(100);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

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
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.enable("jdk.JavaExceptionThrow").withStackTrace();
      r.start();
      Thread holder = new Thread(ThreadExceptionMonitorViewsTest::holdLock, "holder");
      holder.start();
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
    ThreadsPanel panel = find(view, ThreadsPanel.class);
    @SuppressWarnings("unchecked")
    TreeTable<ThreadDumpElement> table = onEdt(() -> find(panel, TreeTable.class));
    int waiterRow = onEdt(() -> {
      for (int row = 0; row < table.getRowCount(); row++) {
        if (table.getCellText(row, 0).startsWith("\"waiter\"")) return row;
      }
      return -1;
    });
    assertTrue(waiterRow >= 0, "no waiter thread");
    String states = onEdt(() -> {
      Component cell = table.prepareRenderer(table.getCellRenderer(waiterRow, 2), waiterRow, 2);
      return ((StyledCell) cell).getText();
    });
    assertTrue(states.contains("Blocked") && states.contains("Waiting"), states);

    String stack = onEdt(() -> {
      table.selectRow(waiterRow + 1);
      ThreadDumpElement thread = new ComponentContext(table).getData(com.alvero.ui.context.ContextKeys.threadNodeKey);
      assertTrue(thread instanceof ThreadRow);
      CopyStackTraceAction copy = new CopyStackTraceAction(resources);
      copy.update(new ComponentContext(table));
      assertTrue(copy.isEnabled());
      if (GraphicsEnvironment.isHeadless()) return null;
      copy.perform(new ComponentContext(table));
      return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    });
    if (stack != null) {
      assertTrue(stack.startsWith("\"waiter\""), stack);
      assertTrue(stack.contains("at " + ThreadExceptionMonitorViewsTest.class.getName() + ".enterLock("), stack);
    }
    assertTrue(onEdt(() -> {
      CopyAllStackTracesAction copyAll = new CopyAllStackTracesAction(resources);
      copyAll.update(new ComponentContext(table));
      return copyAll.isEnabled();
    }));
  }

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

  static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }
}

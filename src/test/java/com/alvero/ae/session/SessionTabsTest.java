/*
 * Opens three files in one shared main window: a JFR recording, a heap dump of the test JVM and a
 * snapshot extracted from the recording. It checks the sub-tab titles each session panel gets.
 * Files are opened later on the event thread and found by polling the window's tabs for a session
 * panel whose model has that file, so the checks do not depend on how long loading takes. The
 * extracted snapshot is also expected as the third window tab, and removing that tab must take its
 * model out of the registry.
 */
package com.alvero.ae.session;

import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.help.TabbedPane;
import com.alvero.method.AppModel;
import com.alvero.settings.Settings;
import com.alvero.actions.ExtractSnapshotAction;
import com.alvero.actions.StandardActions;
import com.alvero.ui.context.ComponentContext;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.alvero.SwingTests.onEdt;
import static com.alvero.SwingTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A recording, a heap dump and a snapshot of the project's own format (extracted from the recording by
 * File > Extract Performance Snapshot) opened from the main window
 * (under Xvfb) each get a session tab with the tab set of their kind; closing it closes the model.
 */
class SessionTabsTest {
  @TempDir
  static Path dir;
  static AppResources resources;

  @BeforeAll
  static void openWindow() throws Exception {
    // The settings file sits in its own subfolder, apart from the files the test writes.
    File settings = dir.resolve("settings").resolve("settings.properties").toFile();
    // AppResources is built on the event thread; onEdt returns the object to the test thread.
    resources = onEdt(() -> new AppResources(new Settings(settings), new IconRegistry(new IconLoader())));
    onEdt(() -> {
      resources.getMainWindow().setVisible(true);
      return null;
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
  void eachFormatOpensInItsSessionTab() throws Exception {
    File recording = dir.resolve("workload.jfr").toFile();
    // Records with the JDK's built-in profile configuration while the loop keeps a CPU busy for
    // about 500 ms, so the recording has samples.
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      long end = System.currentTimeMillis() + 500;
      double sink = 0;
      while (System.currentTimeMillis() < end) {
        sink += Math.sqrt(sink + 1);
      }
      r.stop();
      r.dump(recording.toPath());
    }
    SessionStatusPanel jfr = open(recording);
    assertEquals(List.of("CPU", "Threads", "Allocations", "Monitors", "Exceptions", "Telemetry", "Events", "Summary"), titles(jfr));

    File hprof = dir.resolve("heap.hprof").toFile();
    // With true, only live objects are written, after a collection.
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(hprof.getPath(), true);
    SessionStatusPanel heap = open(hprof);
    assertEquals(List.of("Memory", "Threads", "Inspections", "Summary"), titles(heap));

    // Runs the File menu's extract action with the recording's tab set as context. The test
    // expects it to write workload-performance.snapshot next to the recording and open it.
    onEdt(() -> {
      StandardActions.createFileActions(resources).getItems().stream().filter(ExtractSnapshotAction.class::isInstance)
          .findFirst().orElseThrow().perform(new ComponentContext(jfr.getTabs()));
      return null;
    });
    File own = dir.resolve("workload-performance.snapshot").toFile();
    // find, not open: the extract action is expected to open the snapshot itself.
    SessionStatusPanel cpuOnly = find(own);
    assertEquals(List.of("CPU", "Threads", "Summary"), titles(cpuOnly));
    // The tab set's parent is the session panel itself.
    assertSame(cpuOnly, onEdt(() -> cpuOnly.getTabs().getParent()));
    // The extracted snapshot is expected as the third window tab, after the two files opened
    // before.
    assertEquals(own.getName(), onEdt(() -> resources.getMainWindow().getTabs().getTitleAt(2)));

    AppModel model = cpuOnly.getConfig();
    onEdt(() -> {
      resources.getMainWindow().getTabs().remove(cpuOnly);
      return null;
    });
    // Removing the tab must also drop the model from the registry.
    assertTrue(!resources.getAgentRegistry().getAgents().contains(model));
  }

  static SessionStatusPanel open(File file) throws Exception {
    // Queued with invokeLater, so this thread stays free to poll for the tab while loading runs.
    SwingUtilities.invokeLater(() -> SnapshotLoader.open(resources, file, null));
    return find(file);
  }

  /**
   * Repeats the lookup on the event thread until a tab holds a session panel for the file. Checked
   * exceptions from onEdt are wrapped, since the predicate cannot throw them.
   */
  static SessionStatusPanel find(File file) throws Exception {
    AtomicReference<SessionStatusPanel> found = new AtomicReference<>();
    waitFor(() -> {
      try {
        found.set(onEdt(() -> {
          TabbedPane tabs = resources.getMainWindow().getTabs();
          for (int i = 0; i < tabs.getTabCount(); i++) {
            // Matches by File.equals, so the path must be written the same way as the model's
            // snapshot file.
            if (tabs.getComponentAt(i) instanceof SessionStatusPanel panel && file.equals(panel.getConfig().getSnapshotFile())) {
              return panel;
            }
          }
          return null;
        }));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Sub-tab titles in tab order, read on the event thread.
   */
  static List<String> titles(SessionStatusPanel panel) throws Exception {
    return onEdt(() -> {
      List<String> result = new ArrayList<>();
      for (int i = 0; i < panel.getTabs().getTabCount(); i++) {
        result.add(panel.getTabs().getTitleAt(i));
      }
      return result;
    });
  }
}

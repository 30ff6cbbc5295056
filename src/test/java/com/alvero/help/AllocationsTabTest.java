/*
 * Records a JFR session with the "profile" configuration while `allocatingMethod` runs in a loop
 * for about 1.5 seconds, then opens the recording as an `AppModel` and builds app resources. The
 * test attaches the allocation view to a new `TabbedPane` in the main window and selects the "Hot
 * Spots by Object Count" view. It then polls that view's tree table until a first row appears and
 * checks that this row names `allocatingMethod`.
 */
package com.alvero.help;

import com.alvero.SwingTests;
import com.alvero.actions.AllocationsAction;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.settings.Settings;
import com.alvero.ui.FilterManager;
import com.alvero.ui.tree.TreeTable;

import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTabbedPane;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Allocations tab over a recording of a workload whose allocatingMethod allocates most of the
 * objects.
 */
class AllocationsTabTest {
  @TempDir
  static Path dir;
  static AppResources resources;
  static AppModel model;

  /**
   * Each call allocates 2000 byte arrays of 2048 to 2054 bytes, since i % 7 runs from 0 to 6, and
   * returns their summed lengths.
   */
  static int allocatingMethod() {
    int sum = 0;
    for (int i = 0; i < 2000; i++) {
      byte[] bytes = new byte[2048 + i % 7];
      sum += bytes.length;
    }
    return sum;
  }

  @BeforeAll
  static void recordAndOpen() throws Exception {
    File recording = dir.resolve("allocations.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      long sink = 0;
      // The loop stops on wall-clock time, so the number of calls depends on machine speed.
      long end = System.currentTimeMillis() + 1500;
      while (System.currentTimeMillis() < end) {
        sink += allocatingMethod();
      }
      r.stop();
      r.dump(recording.toPath());
      // The accumulated sum is checked, so the results of the allocating calls are used.
      assertTrue(sink != 0);
    }
    model = new AppModel(new FilterManager(), recording, new LoadWarnings(), SnapshotLoadOptions.defaults());
    // The settings file sits in the temp directory, so the test does not touch other settings.
    resources = SwingTests.onEdt(() -> new AppResources(new Settings(dir.resolve("settings.properties").toFile()), new IconRegistry(new IconLoader())));
  }

  @Test
  void hotSpotsByCountPutTheAllocatingMethodFirst() throws Exception {
    TabbedPane tabs = SwingTests.onEdt(() -> {
      TabbedPane pane = new TabbedPane();
      AllocationsAction.createAllocationView(resources, model).attachTo(pane);
      resources.getMainWindow().getTabs().addTab("Session", pane);
      resources.getMainWindow().setVisible(true);
      return pane;
    });
    TreeTable<?> hotSpots = SwingTests.onEdt(() -> {
      // The first `JTabbedPane` found under the new pane is taken as the holder of the allocation
      // views.
      JTabbedPane views = MemoryViewTest.all(JTabbedPane.class, tabs).get(0);
      int index = views.indexOfTab("Hot Spots by Object Count");
      views.setSelectedIndex(index);
      // The tree table is taken from inside the selected tab's component, the first one in
      // depth-first order.
      return MemoryViewTest.all(TreeTable.class, (Container) views.getComponentAt(index)).get(0);
    });
    AtomicReference<String> first = new AtomicReference<>();
    // Polls up to 200 times at 50 ms intervals, about 10 seconds in all, because the table fills
    // after the view is shown.
    for (int i = 0; i < 200 && first.get() == null; i++) {
      Thread.sleep(50);
      first.set(SwingTests.onEdt(() -> hotSpots.getRowCount() > 0 ? hotSpots.getCellText(0, 0) : null));
    }
    // The failure message prints the first cell's text, or "null" when no row appeared.
    assertTrue(first.get() != null && first.get().contains("AllocationsTabTest : allocatingMethod"), String.valueOf(first.get()));
    SwingTests.onEdt(() -> {
      // Disposes the window this test showed.
      resources.getMainWindow().dispose();
      return null;
    });
  }
}

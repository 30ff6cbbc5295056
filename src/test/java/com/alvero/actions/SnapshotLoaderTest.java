/*
 * Checks opening a snapshot from the main window end to end, and checks nested progress tasks. The
 * first test records a short JFR file, builds the resources and the window on the event thread,
 * and opens the file asynchronously. It then polls until the file is in the recent list and checks
 * the first registered agent's snapshot file. The second test checks that after an inner
 * ProgressTask finishes, ProgressMonitor.instance() returns the outer task's monitor again.
 */
package com.alvero.actions;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.app.AppResources;
import com.alvero.help.IconRegistry;
import com.alvero.help.ProgressMonitor;
import com.alvero.help.ProgressTask;
import com.alvero.method.RecentSnapshots;
import com.alvero.settings.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Opening a recording from the main window (under Xvfb): the model is registered and the file
 * joins the recent snapshots.
 */
class SnapshotLoaderTest {
  @TempDir
  Path dir;

  @Test
  void recordingOpensFromTheWindow() throws Exception {
    File recording = dir.resolve("session.jfr").toFile();
    try (Recording r = new Recording()) {
      // A 10 ms sampling period during the 300 ms busy loop gives the recording execution samples
      // to load.
      r.enable("jdk.ExecutionSample").withPeriod(java.time.Duration.ofMillis(10));
      r.start();
      long end = System.currentTimeMillis() + 300;
      double sink = 0;
      while (System.currentTimeMillis() < end) {
        // The loop keeps the CPU busy so that samples are taken; sink only feeds the loop.
        sink += Math.sqrt(sink + 1);
      }
      r.stop();
      r.dump(recording.toPath());
    }
    File settings = dir.resolve("settings.properties").toFile();
    // A one-element array lets the event-thread lambda hand the resources back to the test thread.
    AppResources[] resources = new AppResources[1];
    SwingUtilities.invokeAndWait(() -> {
      resources[0] = new AppResources(new Settings(settings), new IconRegistry(new IconLoader()));
      resources[0].getMainWindow().setVisible(true);
    });
    // invokeLater is used rather than invokeAndWait, so opening runs after this call returns and
    // the test polls for its result.
    SwingUtilities.invokeLater(() -> SnapshotLoader.open(resources[0], recording, null));

    // The model is registered before the recent list takes the file.
    long deadline = System.currentTimeMillis() + 30_000;
    // The loop stops at the 30-second deadline without failing, and the assertions below then
    // report the failure.
    while (!isRecent(resources[0], recording) && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    // get(0) takes the first agent registered in these fresh resources.
    assertEquals(recording, resources[0].getAgentRegistry().getAgents().get(0).getSnapshotFile());
    assertTrue(isRecent(resources[0], recording));
    SwingUtilities.invokeAndWait(() -> resources[0].getMainWindow().dispose());
  }

  @Test
  void taskStartedInsideAnotherOffTheEdtGivesTheOuterMonitorBack() {
    new ProgressTask("Opening...", 0, outer -> {
      new ProgressTask("Reading...", 0, inner -> inner.setIndeterminate(true));
      assertSame(outer, ProgressMonitor.instance());
    });
  }

  static boolean isRecent(AppResources resources, File file) {
    RecentSnapshots.RecentSnapshot[] recent = resources.getRecentSnapshots().listEntries(true);
    // The match uses File.equals, so the entry must have the same path as the file that was
    // opened.
    return Arrays.stream(recent).anyMatch(e -> e.file.equals(file));
  }
}

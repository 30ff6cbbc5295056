/*
 * Records a JFR profile of a CPU-bound method and a method that always throws, then loads it into
 * the application model. It checks the profiling modes, sample counts, exception table, event
 * tables, counters and properties. A second test checks that the snapshot header tells JFR, a
 * plain HPROF dump, a file in the product's own format and plain text apart. The recording is made
 * once in record and shared by both tests.
 */
package com.alvero.method;

import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.ui.FilterManager;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.management.HotSpotDiagnosticMXBean;
import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JfrModelTest {
  @TempDir
  static Path dir;
  static File recording;
  /**
   * Counts the exceptions thrown during the recording; it bounds the count the model reports.
   */
  static int thrown;

  static final class WorkloadException extends RuntimeException {
    WorkloadException(int i) {
      super("failure " + i);
    }
  }

  static double hotMethod(int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) {
      sum += Math.sqrt(i) * Math.sin(i);
    }
    return sum;
  }

  static void failingMethod(int i) {
    throw new WorkloadException(i);
  }

  @BeforeAll
  static void record() throws Exception {
    recording = dir.resolve("workload.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      // Exception throw events are enabled with stack traces, so the exception table gets the
      // frames that throw.
      r.enable("jdk.JavaExceptionThrow").withStackTrace();
      r.start();
      long end = System.currentTimeMillis() + 1500;
      double sink = 0;
      while (System.currentTimeMillis() < end) {
        sink += hotMethod(200_000);
        try {
          failingMethod(thrown);
        } catch (WorkloadException e) {
          // Incremented once per caught exception, so thrown equals the number of throws.
          thrown++;
        }
      }
      System.gc();
      r.stop();
      r.dump(recording.toPath());
      assertTrue(sink != 0);
    }
  }

  @Test
  void recordingLoadsIntoTheModel() {
    LoadWarnings warnings = new LoadWarnings();
    AppModel model = new AppModel(new FilterManager(), recording, warnings, SnapshotLoadOptions.defaults());
    ProfilingSession session = model.getSession();
    assertTrue(model.isJfr());
    assertTrue(model.hasNoHeap());
    assertEquals(CpuProfilingMode.CPU_MODE_SAMPLING, session.getCpuProfilingMode());
    assertEquals(ExceptionProfilingMode.EXCEPTION_MODE_ON, session.getExceptionMode());

    // With sampling, the time column is named Samples and its value divided by the unit divisor
    // gives a sample count.
    TimeColumn samples = new TimeColumn(new CallTree(model, null));
    assertEquals("Samples", samples.getName());
    long hotSamples = 0;
    // Sums samples over every frame whose method is hotMethod, starting at frame 1.
    for (int frame = 1; frame < session.getFrameCount(); frame++) {
      if (session.getFrameMethod(frame).getName().equals("hotMethod")) {
        hotSamples += samples.getValue(frame) / samples.getUnitDivisor();
      }
    }
    assertTrue(hotSamples > 10, "samples in hotMethod: " + hotSamples);

    long[] exceptions = new long[1];
    // Only rows for this test's exception class are counted; each must be thrown in failingMethod.
    session.getExceptionTable().forEach((row, e) -> {
      if (e.location.getClassName().endsWith("JfrModelTest$WorkloadException")) {
        exceptions[0] += e.count;
        assertEquals("failingMethod", session.getFrameMethod(session.getCallFrame(e.frame)).getName());
      }
    });
    // The model must report at least one of these throws and never more than were thrown.
    assertTrue(exceptions[0] > 0 && exceptions[0] <= thrown, exceptions[0] + " of " + thrown);

    EventTable sampleTable = null;
    for (EventTable table : session.getEventStore().getTables()) {
      if (table.getName().equals("Java Execution Sample")) {
        sampleTable = table;
      }
    }
    assertTrue(sampleTable != null && sampleTable.getRowCount() > 0);
    // Row 0 of the execution sample table must hold a positive thread value.
    assertTrue(sampleTable.findColumn("thread").getLong(0) > 0);
    assertTrue(session.getCounterDefinitions().indexOf("alvero.threads.live.total.count") >= 0);
    assertTrue(session.getProperties().getProperty("java.vm.name") != null);
  }

  @Test
  void headerTellsFormatsApart() throws Exception {
    assertEquals(SnapshotFormat.JFR, SnapshotHeader.open(recording).format);

    File hprof = dir.resolve("heap.hprof").toFile();
    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(hprof.getPath(), true);
    SnapshotHeader heap = SnapshotHeader.open(hprof);
    assertEquals(SnapshotFormat.HPROF_VANILLA, heap.format);
    // The dump was written by the JVM's diagnostic bean, so the dumper flag must be set.
    assertTrue(heap.hasDumperFlag());

    File own = dir.resolve("own.snapshot").toFile();
    Files.writeString(own.toPath(), "header=AlveRo Java snapshot\nsnapshot_version=95\ncreated_by_version=Created by 2025.3\n"
        + "session_guid=g1\napp_name=Shop\nsnapshot_flags=0\nsizeof_pointer=8\noid_count=0\n\u001A", StandardCharsets.ISO_8859_1);
    SnapshotHeader ownHeader = SnapshotHeader.open(own);
    assertEquals(SnapshotFormat.HPROF_ALVERO, ownHeader.format);
    assertEquals(95, ownHeader.getSnapshotVersion());
    ownHeader.validate();

    File bad = dir.resolve("bad.txt").toFile();
    Files.writeString(bad.toPath(), "just some text");
    // Plain text matches none of the formats, so open throws SnapshotException.
    assertThrows(SnapshotException.class, () -> SnapshotHeader.open(bad));
  }
}

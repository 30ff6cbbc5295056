package com.alvero.method.snapshot;

import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.method.AppModel;
import com.alvero.method.EventTable;
import com.alvero.method.LoadWarnings;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotHeader;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.ui.FilterManager;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A session written in the project's own format and read back.
 */
class OwnFormatTest {
  @TempDir
  static Path dir;
  static File recording;

  static double hotMethod(int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) {
      sum += Math.sqrt(i) * Math.sin(i);
    }
    return sum;
  }

  @BeforeAll
  static void record() throws Exception {
    recording = dir.resolve("workload.jfr").toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      long end = System.currentTimeMillis() + 1000;
      double sink = 0;
      while (System.currentTimeMillis() < end) {
        sink += hotMethod(100_000);
        try {
          throw new IllegalStateException("thrown " + sink);
        } catch (IllegalStateException ignore) {
        }
      }
      r.stop();
      r.dump(recording.toPath());
    }
  }

  static AppModel load(File file) {
    return new AppModel(new FilterManager(), file, new LoadWarnings(), SnapshotLoadOptions.defaults());
  }

  /**
   * CPU time and count by the name of the method of each (thread, frame) pair.
   */
  static Map<String, Long> timesByMethod(ProfilingSession session) {
    TreeMap<String, Long> result = new TreeMap<>();
    session.getCallGraph().getTfiTable().forEach((tfi, packed) -> {
      int frame = session.getCallGraph().getFrame(tfi);
      if (frame > 0) {
        result.merge(session.getFrameMethod(frame).getFullName(), session.getCpuTimeTable().getTime(tfi), Long::sum);
      }
    });
    return result;
  }

  @Test
  void sessionWrittenAndReadBackKeepsMethodsSamplesAndEvents() {
    ProfilingSession source = load(recording).getSession();
    File file = SnapshotFileWriter.write(source, dir.resolve("copy").toString(),
        SnapshotHeaderProto.newBuilder().setGuid("g1").setAppName("Workload").setAnnotation("two\nlines").build(), 42);
    assertTrue(file.getName().endsWith(".snapshot"));

    SnapshotHeader header = SnapshotHeader.open(file);
    assertEquals(SnapshotFormat.HPROF_ALVERO, header.format);
    assertEquals(SnapshotHeader.LATEST_VERSION, header.getSnapshotVersion());
    assertEquals("two\nlines", header.header.getAnnotation());
    AppModel copy = load(file);
    assertTrue(copy.isCpuOnly());
    ProfilingSession read = copy.getSession();

    assertEquals(source.getMethodTable().size(), read.getMethodTable().size());
    Map<String, Long> times = timesByMethod(source);
    assertTrue(times.keySet().stream().anyMatch(name -> name.contains("hotMethod")), times.keySet().toString());
    assertEquals(times, timesByMethod(read));
    assertEquals(source.getCpuProfilingMode(), read.getCpuProfilingMode());
    assertEquals(42, read.getProperties().getProto().getPid());
    assertEquals(source.getProperties().getProperty("java.vm.name"), read.getProperties().getProperty("java.vm.name"));

    EventTable[] sourceTables = source.getEventStore().getTables();
    EventTable[] readTables = read.getEventStore().getTables();
    assertEquals(sourceTables.length, readTables.length);
    for (int i = 0; i < sourceTables.length; i++) {
      assertEquals(sourceTables[i].getName(), readTables[i].getName());
      assertEquals(sourceTables[i].getRowCount(), readTables[i].getRowCount());
    }
    long[] exceptions = new long[2];
    source.getExceptionTable().forEach((row, e) -> exceptions[0] += e.count);
    read.getExceptionTable().forEach((row, e) -> exceptions[1] += e.count);
    assertTrue(exceptions[0] > 0);
    assertEquals(exceptions[0], exceptions[1]);
    assertEquals(source.getCounterDefinitions().size(), read.getCounterDefinitions().size());
  }
}

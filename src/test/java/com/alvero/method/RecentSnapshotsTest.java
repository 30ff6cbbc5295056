/*
 * Checks how RecentSnapshots opens snapshot files, refuses a second open of the same file and
 * files of another kind, and keeps its recent list in an XmlStore so that a later instance can
 * read it back. It also checks how a mapping log renames the methods of a loaded CPU call tree.
 * Real JFR recordings are made in the temp directory by running a busy loop under the JDK's
 * "profile" settings, so every recording holds CPU samples of the record helpers. The recent list
 * reaches the store only after lifecycle.flush(), and only then is a second instance built over
 * the same store.
 */
package com.alvero.method;

import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.agent.AgentRegistry;
import com.alvero.app.Lifetime;
import com.alvero.deobfuscation.Deobfuscation;
import com.alvero.deobfuscation.DeobfuscatorType;
import com.alvero.help.dialogs.DialogHost;
import com.alvero.lifecycle.Disposer;
import com.alvero.lifecycle.Lifecycle;
import com.alvero.lifecycle.XmlStore;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.ui.FilterManager;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecentSnapshotsTest {
  @TempDir
  Path dir;

  /**
   * Only the store, registry and lifecycle passed in can be shared between instances; the filter,
   * snapshot, dialog and disposer collaborators are new on each call.
   */
  private RecentSnapshots create(XmlStore store, AgentRegistry registry, Lifecycle lifecycle) {
    return new RecentSnapshots(new FilterManager(), new SnapshotManager(), new DialogHost(), store, registry,
        lifecycle, new Disposer());
  }

  /**
   * Dumps a recording of about 300 ms of busy CPU work into dir under the given name. The
   * "profile" settings give it execution samples, which the CPU-time and sample-count assertions
   * rely on.
   */
  private File record(String name) throws Exception {
    File file = dir.resolve(name).toFile();
    try (Recording r = new Recording(Configuration.getConfiguration("profile"))) {
      r.start();
      // The sampled work runs in the overload of the same name, so both overloads appear in the
      // call tree as record.
      record(System.currentTimeMillis() + 300, this);
      r.stop();
      r.dump(file.toPath());
    }
    return file;
  }

  /**
   * Taking the workload parameter gives this overload the signature (long, RecentSnapshotsTest).
   * The mapping log lists it as (long, org.example.Workload), and that is how it is told apart
   * from record(String).
   */
  private static double record(long end, RecentSnapshotsTest workload) {
    double sink = 0;
    // Spins until the wall-clock deadline; the running sum is returned, so the loop's work has a
    // result.
    while (System.currentTimeMillis() < end) {
      sink += Math.sqrt(sink + 1);
    }
    return sink;
  }

  @Test
  void openedSnapshotIsRegisteredAndKeptAcrossRestarts() throws Exception {
    File recording = record("one.jfr");
    File gone = record("two.jfr");
    XmlStore store = new XmlStore(dir.resolve("settings").toFile());
    AgentRegistry registry = new AgentRegistry(Executors.newSingleThreadScheduledExecutor(), new Lifetime());
    Lifecycle lifecycle = new Lifecycle();
    RecentSnapshots recent = create(store, registry, lifecycle);

    // Each open registers one agent, in opening order, which the index 0 lookups below rely on.
    recent.open(recording, SnapshotLoadOptions.defaults(), null);
    recent.open(gone, SnapshotLoadOptions.defaults(), null);
    assertEquals(2, registry.getAgents().size());
    assertEquals(recording, registry.getAgents().get(0).getSnapshotFile());
    // CPU times exist only because the recording holds execution samples.
    assertTrue(registry.getAgents().get(0).getSession().getCallGraph().getCpuTimes().hasData());
    // A second open of a file that is already registered fails instead of adding another agent.
    SnapshotException again = assertThrows(SnapshotException.class,
        () -> recent.open(recording, SnapshotLoadOptions.defaults(), null));
    assertTrue(again.getMessage().contains("already open"));
    // Flushing the lifecycle writes the recent list to the store before the second instance reads
    // it.
    lifecycle.flush();

    // The second file is deleted on disk, so the restarted list is expected to hold only the
    // first.
    Files.delete(gone.toPath());
    // A new registry and lifecycle stand for a restart; only the XmlStore carries over from the
    // first instance.
    RecentSnapshots restarted = create(store, new AgentRegistry(Executors.newSingleThreadScheduledExecutor(), new Lifetime()),
        new Lifecycle());
    assertEquals(Arrays.asList(recording), Arrays.stream(restarted.listEntries(true)).map(e -> e.file).toList());
  }

  @Test
  void fileOfAnotherKindIsRefused() throws Exception {
    File text = dir.resolve("notes.txt").toFile();
    Files.writeString(text.toPath(), "no snapshot here");
    AgentRegistry registry = new AgentRegistry(Executors.newSingleThreadScheduledExecutor(), new Lifetime());
    RecentSnapshots recent = create(new XmlStore(dir.toFile()), registry, new Lifecycle());
    SnapshotException e = assertThrows(SnapshotException.class,
        () -> recent.open(text, SnapshotLoadOptions.defaults(), null));
    // Content that is not a snapshot is refused with a "Not a..." message, and no agent is
    // registered.
    assertTrue(e.getMessage().startsWith("Not a"), e.getMessage());
    assertTrue(registry.getAgents().isEmpty());
  }

  @Test
  void mappingLogRestoresTheNamesOfTheCpuTree() throws Exception {
    File recording = record("obfuscated.jfr");
    File log = dir.resolve("mapping.txt").toFile();
    // The log maps the test class back to org.example.Workload. It also maps each record overload,
    // told apart by its signature, back to its own name: spin for the String overload, and loop
    // for the one taking a long and the workload.
    Files.writeString(log.toPath(), "org.example.Workload -> com.alvero.method.RecentSnapshotsTest:\n"
        + "    1:9:java.io.File spin(java.lang.String):40:48 -> record\n"
        + "    double loop(long,org.example.Workload) -> record\n");
    LoadWarnings warnings = new LoadWarnings();
    // Once the names are mapped, the samples fall on spin and loop and none remain under the
    // test's own record name.
    assertTrue(samplesIn(recording, log, "org.example.Workload.spin", warnings) > 0);
    assertTrue(samplesIn(recording, log, "org.example.Workload.loop", warnings) > 0);
    assertEquals(0, samplesIn(recording, log, RecentSnapshotsTest.class.getName() + ".record", warnings));
    assertTrue(warnings.getWarnings().isEmpty(), warnings.getWarnings().toString());

    LoadWarnings unreadable = new LoadWarnings();
    // A directory cannot be read as a mapping log, so loading goes on with the names unchanged and
    // adds a warning whose text starts with "Cannot read the mapping log".
    assertTrue(samplesIn(recording, dir.toFile(), RecentSnapshotsTest.class.getName() + ".record", unreadable) > 0);
    assertTrue(unreadable.getWarnings().get(0).startsWith("Cannot read the mapping log"), unreadable.getWarnings().toString());
  }

  /**
   * Loads the recording with the given mapping log. It then sums the CPU-time column over every
   * frame from 1 up whose class-qualified method name, after mapping, equals method. Warnings from
   * the load go into warnings.
   */
  private static long samplesIn(File recording, File log, String method, LoadWarnings warnings) {
    AppModel model = new AppModel(new FilterManager(), recording, warnings,
        new SnapshotLoadOptions(new Deobfuscation(DeobfuscatorType.PROGUARD, log)));
    ProfilingSession session = model.getSession();
    TimeColumn samples = new TimeColumn(new CallTree(model, null));
    long sum = 0;
    for (int frame = 1; frame < session.getFrameCount(); frame++) {
      MethodInfo info = session.getFrameMethod(frame);
      if ((info.getDeclaringClass().getClassName() + "." + info.getName()).equals(method)) {
        // A method reached through several call paths has several frames, so its samples are added
        // over all of them.
        sum += samples.getValue(frame);
      }
    }
    return sum;
  }
}

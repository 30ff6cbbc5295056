/*
 * Starts real JVMs running Workload, with the agent jar given at launch or attached later, and
 * drives them through ProfilerSession. The tests cover sampling refreshed into a live AppModel,
 * memory snapshots captured and reported back, and sessions ending when the process dies, when the
 * port is released, when the connect path refuses it, or when its tab is closed. Every started
 * process is kept in started and killed in stop. All ProfilerControl instances run on the one
 * profiler executor. Each test takes a free port in 10001-10010 and connects with retries.
 */
package com.alvero.session;

import com.alvero.ae.ah.c.IconLoader;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.profiling.AgentTaskRunner;
import com.alvero.ae.profiling.AttachAction;
import com.alvero.ae.profiling.ConnectAction;
import com.alvero.app.AppResources;
import com.alvero.client.transport.errors.AbortedException;
import com.alvero.help.IconRegistry;
import com.alvero.method.AppModel;
import com.alvero.method.CallTree;
import com.alvero.method.LoadWarnings;
import com.alvero.method.ProfilingSession;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.probes.PidUtil;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.remote.PortEndpoint;
import com.alvero.settings.Settings;
import com.alvero.ui.FilterManager;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Live profiling against JVMs that the test starts with the agent stand-in. The live models are
 * made as AgentLookup makes them once its licence check has passed.
 */
public class LiveProfilingTest {
  /**
   * Static so that it is shared by every test. Workloads write out.txt here and, through the dir=
   * agent option, their snapshots.
   */
  @TempDir
  static Path snapshots;
  /**
   * Every process that startWorkload launches, so that stop can kill it even after a failed test.
   */
  static final List<Process> started = new ArrayList<>();
  static final ScheduledExecutorService profiler = Executors.newSingleThreadScheduledExecutor();

  /**
   * The profiled application: busy in hotMethod until killed, while one thread throws about 2,000
   * NumberFormatExceptions a second, one allocates byte[] in allocatingMethod and two contend on a
   * monitor.
   */
  public static final class Workload {
    /**
     * Keeping the last array in a volatile field gives each allocation a visible use.
     */
    static volatile byte[] allocated;

    static double hotMethod(int n) {
      double sum = 0;
      for (int i = 0; i < n; i++) {
        sum += Math.sqrt(i) * Math.sin(i);
      }
      return sum;
    }

    static byte[] allocatingMethod() {
      return new byte[4096];
    }

    /**
     * Calls the task in an endless loop on a daemon thread. An exception from the task ends that
     * thread, wrapped in IllegalStateException.
     */
    static void repeat(Callable<?> task) {
      Thread thread = new Thread(() -> {
        try {
          while (true) task.call();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    public static void main(String[] args) {
      // 20 exceptions per 10 ms sleep gives at most about 2,000 a second.
      repeat(() -> {
        for (int i = 0; i < 20; i++) {
          try {
            Integer.parseInt("not a number");
          } catch (NumberFormatException e) {
            // thrown to be profiled
          }
        }
        Thread.sleep(10);
        return null;
      });
      // 50 arrays of 4,096 bytes per 10 ms is about 20 MB a second at most.
      repeat(() -> {
        for (int i = 0; i < 50; i++) allocated = allocatingMethod();
        Thread.sleep(10);
        return null;
      });
      // Each of the two threads holds the class monitor for 20 ms, so the other one blocks on it.
      for (int i = 0; i < 2; i++) {
        repeat(() -> {
          synchronized (Workload.class) {
            Thread.sleep(20);
          }
          return null;
        });
      }
      double sink = 0;
      // The loop ends only if sink is exactly -1; the tests kill the process instead.
      while (sink != -1) {
        sink += hotMethod(100_000);
      }
    }
  }

  /**
   * Launches Workload with the same JDK, from the location the test classes were loaded from. With
   * options, the agent jar is loaded at startup with them; with null, no agent is loaded, and
   * attach can add it later.
   */
  static Process startWorkload(String agentOptions) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String classes = new File(Workload.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    List<String> command = new ArrayList<>(List.of(java, "-XX:+EnableDynamicAgentLoading"));
    if (agentOptions != null) {
      command.add("-javaagent:" + agentJar() + "=" + agentOptions);
    }
    command.addAll(List.of("-cp", classes, Workload.class.getName()));
    // Every launch redirects its output to the same out.txt, which each new start truncates.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(snapshots.resolve("out.txt").toFile()).start();
    started.add(process);
    return process;
  }

  /**
   * Looks in target, relative to the working directory, for exactly one jar ending in -agent.jar;
   * none or several fails the test.
   */
  public static String agentJar() {
    File[] jars = new File("target").listFiles((dir, name) -> name.endsWith("-agent.jar"));
    assertTrue(jars != null && jars.length == 1, "the build makes the agent jar before the tests");
    return jars[0].getAbsolutePath();
  }

  /**
   * Returns the first port in 10001-10010 that a ServerSocket can bind, closing the socket again
   * before returning.
   */
  public static int freePort() throws IOException {
    for (int port = 10001; port <= 10010; port++) {
      try (ServerSocket socket = new ServerSocket(port)) {
        return port;
      } catch (IOException e) {
        // taken
      }
    }
    throw new IOException("no free port in 10001-10010");
  }

  /**
   * Retries every 100 ms on RuntimeException and rethrows on the 101st failure, so it waits about
   * 10 seconds for the agent to listen.
   */
  public static ProfilerSession connect(int port) throws InterruptedException {
    for (int i = 0; ; i++) {
      try {
        return new ProfilerSession(new PortEndpoint("localhost", port));
      } catch (RuntimeException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  /**
   * Adds up, over every frame whose method is named hotMethod, the CPU-time value divided by the
   * column's unit divisor.
   */
  public static long hotSamples(AppModel model) {
    ProfilingSession session = model.getSession();
    TimeColumn samples = new TimeColumn(new CallTree(model, null));
    long count = 0;
    for (int frame = 1; frame < session.getFrameCount(); frame++) {
      if (session.getFrameMethod(frame).getName().equals("hotMethod")) {
        count += samples.getValue(frame) / samples.getUnitDivisor();
      }
    }
    return count;
  }

  /**
   * Adds up entry.count over all rows of the exception table; the one-element array lets the
   * lambda change the total.
   */
  static long thrown(ProfilingSession session) {
    long[] count = {0};
    session.getExceptionTable().forEach((row, entry) -> count[0] += entry.count);
    return count[0];
  }

  @AfterAll
  static void stop() {
    // Kills every process still running and stops the executor shared by all tests.
    started.forEach(Process::destroyForcibly);
    profiler.shutdownNow();
  }

  @Test
  void liveModelRefreshesFromTheAgent() throws Exception {
    int port = freePort();
    Process process = startWorkload("port=" + port + ",dir=" + snapshots);
    ProfilerSession session = connect(port);
    assertEquals(PidUtil.getPid(process), session.getAgentInfo().getPid());
    assertTrue(session.isLocal());
    // CPU profiling is off until it is switched to sampling mode below.
    assertFalse(session.getState().isCpuProfiling());
    session.setCpuProfiling(CpuProfilingMode.CPU_MODE_SAMPLING, null);
    assertTrue(session.getState().isCpuProfiling());

    // A model built around the live session, with no snapshot file.
    AppModel model = new AppModel(new FilterManager(), null, new LoadWarnings(), session, SnapshotLoadOptions.defaults(), null);
    assertTrue(model.getState().isConnected());
    ProfilerControl control = new ProfilerControl(model, profiler);
    long samples = 0;
    // At most 30 rounds of 300 ms, stopping as soon as hotMethod has 10 samples.
    for (int i = 0; i < 30 && samples < 10; i++) {
      Thread.sleep(300);
      control.refresh();
      // skip(1) drops the first value that observeSessions emits, so the call blocks until a later
      // one arrives, for at most 30 seconds.
      model.observeSessions().skip(1).timeout(30, TimeUnit.SECONDS).blockingFirst();
      samples = hotSamples(model);
    }
    assertTrue(samples >= 10, "samples of hotMethod: " + samples);
    ProfilingSession live = model.getSession();
    int heap = live.getCounterDefinitions().indexOf("alvero.memory.heap.total");
    assertTrue(heap >= 0 && live.getCounterTimeline(heap).size() > 0);
    assertEquals(CpuProfilingMode.CPU_MODE_SAMPLING, live.getCpuProfilingMode());
    assertTrue(live.getProperties().getProperty("java.vm.name") != null);
    long thrownBefore = thrown(live);
    long uptimeBefore = session.getUptimeMillis();

    // requireResult runs the capture through the task runner and returns the path of the dump.
    String dump = new AgentTaskRunner(session).requireResult((progress, runner) -> session.captureMemorySnapshot(0x11, "", ""));
    // The dump lies in the directory given by the dir= option.
    assertTrue(new File(dump).isFile() && dump.startsWith(snapshots.toString()));
    Thread.sleep(2000);
    control.refresh();
    model.observeSessions().skip(1).timeout(30, TimeUnit.SECONDS).blockingFirst();
    // After the next refresh, the newest snapshot record of the session is the dump.
    assertEquals(dump, model.getSession().getSnapshotRecords().lastEntry().getValue().getPath());
    // Of the workload's 2,000 exceptions a second the agent keeps about 300 a second, as the JDK's
    // profile settings do, so that its recording stays small enough to be read every few seconds.
    long thrown = thrown(model.getSession()) - thrownBefore;
    long millis = session.getUptimeMillis() - uptimeBefore;
    // For example, over 2,000 ms of uptime the bound is 600 * 2000 / 1000 = 1,200, twice the
    // roughly 300 a second that are kept, but well under the 2,000 a second that are thrown.
    assertTrue(thrown > 0 && thrown < 600 * millis / 1000, thrown + " exceptions in " + millis + " ms");
  }

  @Test
  void endOfTheProfiledApplicationTerminatesTheSession() throws Exception {
    int port = freePort();
    Process process = startWorkload("port=" + port + ",dir=" + snapshots);
    ProfilerSession session = connect(port);
    List<ControllerState> states = new ArrayList<>();
    // Records every state the session reports, so that the single TERMINATED transition can be
    // checked.
    session.addListener(states::add);
    // Waiting for the process to end comes before the refresh, so the refresh meets a closed
    // agent.
    process.destroyForcibly().waitFor();
    assertThrows(AbortedException.class, session::refresh);
    assertEquals(List.of(ControllerState.TERMINATED), states);
    assertTrue(session.isIdle());
    assertFalse(session.getState().isConnected());
    assertThrows(AbortedException.class, session::forceGc);
  }

  @Test
  void releasedPortEndsTheRequests() throws Exception {
    int port = freePort();
    startWorkload("port=" + port + ",dir=" + snapshots);
    ProfilerSession session = connect(port);
    // Releasing the port on the session's own connection makes its later requests abort.
    session.connection.releasePort(session.getEndpoint().getPort());
    assertThrows(AbortedException.class, session::refresh);
    ProfilerSession again = connect(port);
    // A new connection to the same port reaches the same agent, as the equal GUIDs show.
    assertEquals(session.getAgentInfo().getGuid(), again.getAgentInfo().getGuid());
  }

  @Test
  void attachLoadsTheAgentIntoARunningJvm() throws Exception {
    Process process = startWorkload(null);
    int pid = PidUtil.getPid(process);
    // Gives the JVM time to start before the agent is attached.
    Thread.sleep(500);
    // Only the snapshot directory is passed; no port is given for this agent.
    ProfilerSession session = AttachAction.attach(String.valueOf(pid), "dir=" + snapshots);
    assertEquals(pid, session.getAgentInfo().getPid());
  }

  @Test
  void connectIsRefusedByTheLicenceCheck() throws Exception {
    int port = freePort();
    startWorkload("port=" + port + ",dir=" + snapshots);
    ProfilerSession session = connect(port);
    AppResources resources = openWindow();
    // The refusal message starts with the agent's platform.
    SnapshotException refusal = assertThrows(SnapshotException.class, () -> ConnectAction.open(resources, session));
    assertTrue(refusal.getMessage().startsWith("To profile an application running on " + session.getAgentInfo().getPlatform()),
        refusal.getMessage());
    // After the refusal, no agent is registered and the session no longer answers.
    assertTrue(resources.getAgentRegistry().getAgents().isEmpty());
    assertThrows(AbortedException.class, session::refresh);
    SwingUtilities.invokeAndWait(() -> resources.getMainWindow().dispose());
  }

  @Test
  void liveSessionTabOpensTheSnapshotsTheAgentReportsAndReleasesThePortWhenClosed() throws Exception {
    int port = freePort();
    startWorkload("port=" + port + ",dir=" + snapshots);
    ProfilerSession session = connect(port);
    AppResources resources = openWindow();
    AppModel model = new AppModel(resources.getFilterManager(), null, new LoadWarnings(), session, SnapshotLoadOptions.defaults(), null);
    SessionStatusPanel[] panel = new SessionStatusPanel[1];
    SwingUtilities.invokeAndWait(() -> {
      // Registering the model opens its tab, which becomes the selected tab of the main window.
      resources.getAgentRegistry().register(model);
      panel[0] = (SessionStatusPanel) resources.getMainWindow().getTabs().getSelectedComponent();
    });
    // The live session panel shows these tabs in exactly this order.
    assertEquals(List.of("CPU", "Threads", "Memory", "Allocations", "Monitors", "Exceptions", "Telemetry", "Events", "Summary"),
        IntStream.range(0, panel[0].getTabs().getTabCount()).mapToObj(panel[0].getTabs()::getTitleAt).toList());
    ProfilerControl control = panel[0].getLiveView();
    assertTrue(control.isRunning());

    // The capture is made on the session directly; the agent reports the file, and the window then
    // opens it.
    File reported = new File(session.captureMemorySnapshot(0x1011, "", "reported"));
    control.refresh();
    // Polls for up to 60 seconds for the registry to hold an agent for the reported file.
    long deadline = System.currentTimeMillis() + 60_000;
    while (resources.getAgentRegistry().findAgentByFile(reported) == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertTrue(resources.getAgentRegistry().hasAgentFor(reported));

    // Removing the tab stops the control and ends the session's requests.
    SwingUtilities.invokeAndWait(() -> resources.getMainWindow().getTabs().remove(panel[0]));
    assertFalse(control.isRunning());
    assertThrows(AbortedException.class, session::refresh);
    SwingUtilities.invokeAndWait(() -> resources.getMainWindow().dispose());
  }

  /**
   * Builds the resources and shows the main window on the event thread, passing the result out
   * through a one-element array.
   */
  static AppResources openWindow() throws Exception {
    AppResources[] resources = new AppResources[1];
    SwingUtilities.invokeAndWait(() -> {
      resources[0] = new AppResources(new Settings(snapshots.resolve("settings.properties").toFile()), new IconRegistry(new IconLoader()));
      resources[0].getMainWindow().setVisible(true);
    });
    return resources[0];
  }
}

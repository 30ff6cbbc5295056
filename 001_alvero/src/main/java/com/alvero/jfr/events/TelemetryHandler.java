/*
 * Converts the JDK's periodic events into session counter samples as each event arrives, so flush
 * has nothing left to do. Configuration events only update state that later samples use: the
 * maximum heap size for the heap pool, and the CPU count for the CPU time estimate. Counters are
 * created lazily, once per name, through session.addCounter, and later samples reuse the returned
 * id. GC totals and estimated process CPU time are running sums kept in fields across events.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.CallCounterProto;
import com.alvero.protocol.generated.CounterDefinitionRecordProto;
import com.alvero.protocol.generated.CounterRecordProto;
import com.alvero.protocol.generated.MemoryPoolCounterProto;
import com.alvero.protocol.generated.MemoryPoolDefinitionProto;

import java.util.HashMap;

import org.openjdk.jmc.common.unit.UnitLookup;

/**
 * Turns the JDK's periodic events into telemetry counters: heap and non-heap memory, garbage
 * collections, process CPU time, threads and classes. Each sample is stamped with its uptime.
 */
final class TelemetryHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final EventContext eventContext;
  /**
   * Maps a counter name to the id that session.addCounter returned for it, so each name is defined
   * only once.
   */
  @NotNull private final HashMap<String, Integer> counters = new HashMap<>();
  /**
   * This is read only when the heap pool's counter is first defined, so a GCHeapConfiguration seen
   * after the first GCHeapSummary does not change the recorded maximum.
   */
  private long heapMaxSize;
  private long gcCount;
  private long gcTimeNs;
  private long cpuTimeNs;
  /**
   * -1 means no CPULoad sample has been seen yet, so the first sample only sets the reference
   * point and adds no time.
   */
  private long lastCpuLoadUptimeNs = -1;
  /**
   * This is kept at least 1, so a missing or zero hardware thread count does not zero the CPU time
   * estimate.
   */
  private int cpuCount = 1;

  TelemetryHandler(@NotNull ProfilingSession session, @NotNull EventContext eventContext) {
    this.session = session;
    this.eventContext = eventContext;
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    long uptimeNs = eventContext.getUptime(event).clampedLongValueIn(UnitLookup.NANOSECOND);
    switch (event.getType().getIdentifier()) {
      case "jdk.GCHeapConfiguration":
        heapMaxSize = EventValues.number(event, "maxSize");
        break;
      case "jdk.CPUInformation":
        cpuCount = Math.max(1, (int) EventValues.number(event, "hwThreads"));
        break;
      case "jdk.GCHeapSummary":
        addPool("alvero.memory.heap.total", heapMaxSize, uptimeNs,
            EventValues.number(event, "heapUsed"), EventValues.number(event, "heapSpace:committedSize"));
        break;
      case "jdk.MetaspaceSummary":
        addPool("alvero.memory.non.heap.total", EventValues.number(event, "metaspace:reserved"), uptimeNs,
            EventValues.number(event, "metaspace:used"), EventValues.number(event, "metaspace:committed"));
        break;
      case "jdk.GarbageCollection":
        gcCount++;
        gcTimeNs += EventValues.number(event, "sumOfPauses");
        addValue("alvero.gc.total.count", uptimeNs, gcCount);
        addValue("alvero.gc.total.ns", uptimeNs, gcTimeNs);
        // The Summary reads a recording's collections from the two counters above, and those of a
        // snapshot of the current version saved from it from this call counter.
        add("alvero.gc.total", uptimeNs, CounterRecordProto.newBuilder()
            .setCallCounter(CallCounterProto.newBuilder().setCount(gcCount).setSumDuration(gcTimeNs)));
        break;
      case "jdk.CPULoad":
        // The load is the JVM's share of all CPUs since the previous sample.
        long load = EventValues.number(event, "jvmUser") + EventValues.number(event, "jvmSystem");
        // A sample whose uptime is not after the previous one adds nothing. The product is
        // computed in double so it cannot overflow a long: 1_000_000_000 ns elapsed, 4 CPUs and a
        // load of 250_000 add 1_000_000_000 ns.
        if (lastCpuLoadUptimeNs >= 0 && uptimeNs > lastCpuLoadUptimeNs) {
          cpuTimeNs += (long) ((double) (uptimeNs - lastCpuLoadUptimeNs) * cpuCount * load / 1_000_000);
        }
        lastCpuLoadUptimeNs = uptimeNs;
        addValue("alvero.cpu.process.total.ns", uptimeNs, cpuTimeNs);
        break;
      case "jdk.JavaThreadStatistics":
        addValue("alvero.threads.live.total.count", uptimeNs, EventValues.number(event, "activeCount"));
        addValue("alvero.threads.live.daemon.count", uptimeNs, EventValues.number(event, "daemonCount"));
        addValue("alvero.threads.started.count", uptimeNs, EventValues.number(event, "accumulatedCount"));
        break;
      case "jdk.ClassLoadingStatistics":
        long unloaded = EventValues.number(event, "unloadedClassCount");
        // The loaded counter holds the classes currently loaded, so 1200 loaded and 200 unloaded
        // give 1000.
        addValue("alvero.classes.loaded.count", uptimeNs, EventValues.number(event, "loadedClassCount") - unloaded);
        addValue("alvero.classes.unloaded.count", uptimeNs, unloaded);
        break;
      default:
        break;
    }
  }

  private void addValue(@NotNull String name, long uptimeNs, long value) {
    add(name, uptimeNs, CounterRecordProto.newBuilder().setAbsoluteValueCounter(value));
  }

  private void add(@NotNull String name, long uptimeNs, @NotNull CounterRecordProto.Builder record) {
    // The counter is defined on first use of a name, and every later sample of that name goes to
    // the same counter.
    int counter = counters.computeIfAbsent(name, n -> session.addCounter(CounterDefinitionRecordProto.newBuilder().setName(n).build()));
    // Uptime is truncated to whole milliseconds, so 2_999_999 ns becomes 2.
    session.addCounterRecord(counter, record.setUptimeMs(uptimeNs / 1_000_000).build());
  }

  private void addPool(@NotNull String name, long maxSize, long uptimeNs, long used, long committed) {
    int counter = counters.computeIfAbsent(name, n -> session.addCounter(CounterDefinitionRecordProto.newBuilder()
        .setName(n).setMemoryPool(MemoryPoolDefinitionProto.newBuilder().setMaxSize(maxSize)).build()));
    session.addCounterRecord(counter, CounterRecordProto.newBuilder()
        .setUptimeMs(uptimeNs / 1_000_000)
        .setMemoryPoolCounter(MemoryPoolCounterProto.newBuilder().setUsed(used).setCommitted(committed))
        .build());
  }

  @Override
  public void flush() {
  }
}

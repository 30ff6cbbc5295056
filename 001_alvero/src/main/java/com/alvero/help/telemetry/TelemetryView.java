/*
 * Shows the telemetry charts of profiling sessions and rebuilds them on the Swing event thread
 * each time the sessions observable emits. The constructor subscribes at once. removeNotify
 * disposes the subscription when the view leaves the component tree, and addNotify subscribes
 * again if it finds the subscription disposed. Each update looks up named counters in the session
 * and builds a Timeline from their sample uptimes. It then hands ChartList one ChartModel per
 * chart, skipping any chart whose counters the session lacks.
 */
package com.alvero.help.telemetry;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.charts.ChartModel;
import com.alvero.help.charts.MeasurementUnit;
import com.alvero.help.charts.StatsColumn;
import com.alvero.help.charts.ValueProvider;
import com.alvero.help.timeline.Timeline;
import com.alvero.method.AppModel;
import com.alvero.method.CounterTimeline;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.format.TimeUnits;
import com.alvero.ui.layout.ScrollContainer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

/**
 * The telemetry of a session over uptime: heap and non-heap memory, garbage collections, CPU
 * usage, threads and classes, one chart each for the counters the session has.
 */
public final class TelemetryView extends JPanel {
  @NotNull private final ChartList chartList;
  @NotNull private final CompletableFuture<Void> readyFuture = new CompletableFuture<>();
  @NotNull private final Observable<ProfilingSession> sessions;
  @NotNull private Disposable subscription;

  public TelemetryView(@NotNull AppResources resources, @NotNull AppModel model,
                       @NotNull Observable<ProfilingSession> sessions, boolean interactive) {
    super(new BorderLayout());
    chartList = new ChartList(interactive);
    ScrollContainer scrollContainer = new ScrollContainer(chartList);
    scrollContainer.trackViewportWidth = true;
    add(scrollContainer, BorderLayout.CENTER);
    ContextRegistry.addBinding(this, new SettingEntry(SettingKeys.TELEMETRY, "Telemetry tab"));
    this.sessions = sessions;
    // observeOn moves every update onto the event thread, since update adds and changes Swing
    // components.
    subscription = sessions.observeOn(Schedulers.edt()).subscribe(this::update);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The first addNotify after construction finds the constructor's subscription still live and
    // keeps it; a new one is made only after it was disposed, for example by removeNotify.
    if (subscription.isDisposed()) {
      subscription = sessions.observeOn(Schedulers.edt()).subscribe(this::update);
    }
  }

  @Override
  public void removeNotify() {
    Disposables.dispose(subscription);
    super.removeNotify();
  }

  /**
   * Completes when the first session is shown.
   */
  @NotNull
  public CompletableFuture<Void> getReadyFuture() {
    return readyFuture;
  }

  @NotNull
  public ChartList getChartList() {
    return chartList;
  }

  private void update(@NotNull ProfilingSession session) {
    // The VM start time lets each timeline turn a sample's uptime into a clock time.
    long startTimeMs = session.getProperties().getProto().getVmStartTimeMs();

    CounterTimeline heap = findCounter(session, "alvero.memory.heap.total");
    if (heap != null) {
      // Both columns read the heap counter at the same index i as the timeline, which was built
      // from that counter, so point i of the chart is sample i.
      chartList.show("Heap Memory", MeasurementUnit.BYTE, new ChartModel<>(timelineOf(heap, startTimeMs), List.of(
          new StatsColumn("Used", (t, i) -> heap.get(i).getMemoryPoolCounter().getUsed(), null),
          new StatsColumn("Committed", (t, i) -> heap.get(i).getMemoryPoolCounter().getCommitted(), null))));
    }
    CounterTimeline nonHeap = findCounter(session, "alvero.memory.non.heap.total");
    if (nonHeap != null) {
      chartList.show("Non-Heap Memory", MeasurementUnit.BYTE, new ChartModel<>(timelineOf(nonHeap, startTimeMs), List.of(
          new StatsColumn("Used", (t, i) -> nonHeap.get(i).getMemoryPoolCounter().getUsed(), null),
          new StatsColumn("Committed", (t, i) -> nonHeap.get(i).getMemoryPoolCounter().getCommitted(), null))));
    }
    CounterTimeline gcCount = findCounter(session, "alvero.gc.total.count");
    CounterTimeline gcTime = findCounter(session, "alvero.gc.total.ns");
    if (gcCount != null && gcTime != null) {
      // gcTime is read at the count timeline's index, so the two counters must line up sample by
      // sample. The nanosecond total is divided down to milliseconds for the text, e.g.
      // 2,500,000,000 ns becomes 2500 ms.
      chartList.show("Garbage Collections", MeasurementUnit.NUMBER, new ChartModel<>(timelineOf(gcCount, startTimeMs), List.of(
          new StatsColumn("Collections", absoluteValues(gcCount),
              (t, i) -> "time " + CountFormat.formatTime(gcTime.get(i).getAbsoluteValueCounter() / 1_000_000, TimeUnits.MILLIS)))));
    }
    CounterTimeline cpu = findCounter(session, "alvero.cpu.process.total.ns");
    if (cpu != null) {
      // Clamped to at least 1 so the divisor below is never zero when the CPU count is missing or
      // 0.
      int cpuCount = Math.max(1, session.getProperties().getCpuCount());
      chartList.show("CPU Usage", MeasurementUnit.PERCENT, new ChartModel<>(timelineOf(cpu, startTimeMs), List.of(
          new StatsColumn("Process", (t, i) -> {
            // The first point, and any point whose uptime did not advance, reads as 0%; this also
            // keeps i - 1 from going below zero.
            long intervalMs = i == 0 ? 0 : t.getUptime(i) - t.getUptime(i - 1);
            if (intervalMs <= 0) {
              return 0;
            }
            long cpuNs = cpu.get(i).getAbsoluteValueCounter() - cpu.get(i - 1).getAbsoluteValueCounter();
            // Share of all cores: 1,500,000,000 ns of CPU over a 1000 ms interval on 4 CPUs gives
            // 100 * 1.5e9 / (1000 * 1e6 * 4) = 37.5%.
            return 100.0 * cpuNs / (intervalMs * 1_000_000.0 * cpuCount);
          }, null))));
    }
    CounterTimeline threads = findCounter(session, "alvero.threads.live.total.count");
    CounterTimeline daemons = findCounter(session, "alvero.threads.live.daemon.count");
    // Live and daemon counts share the live counter's timeline, so the daemon counter is read at
    // the same index.
    if (threads != null && daemons != null) {
      chartList.show("Threads", MeasurementUnit.NUMBER, new ChartModel<>(timelineOf(threads, startTimeMs), List.of(
          new StatsColumn("Live", absoluteValues(threads), null),
          new StatsColumn("Daemon", absoluteValues(daemons), null))));
    }
    CounterTimeline loaded = findCounter(session, "alvero.classes.loaded.count");
    CounterTimeline unloaded = findCounter(session, "alvero.classes.unloaded.count");
    if (loaded != null && unloaded != null) {
      // Plots the loaded count, and shows the unloaded count for the same point as text.
      chartList.show("Classes", MeasurementUnit.NUMBER, new ChartModel<>(timelineOf(loaded, startTimeMs), List.of(
          new StatsColumn("Loaded", absoluteValues(loaded),
              (t, i) -> CountFormat.format(unloaded.get(i).getAbsoluteValueCounter()) + " unloaded"))));
    }
    // Runs after every update, but only the first call completes each future; later sessions just
    // refresh the charts through show.
    chartList.complete();
    readyFuture.complete(null);
  }

  @Nullable
  private static CounterTimeline findCounter(@NotNull ProfilingSession session, @NotNull String name) {
    // A negative index means the session has no counter of that name, and the chart that needs it
    // is skipped.
    int index = session.getCounterDefinitions().indexOf(name);
    return index < 0 ? null : session.getCounterTimeline(index);
  }

  @NotNull
  private static Timeline timelineOf(@NotNull CounterTimeline counter, long startTimeMs) {
    // Copies each sample's uptime in order, so index i of the timeline matches index i of the
    // counter.
    long[] uptimes = new long[counter.size()];
    for (int i = 0; i < uptimes.length; i++) {
      uptimes[i] = counter.get(i).getUptimeMs();
    }
    return new Timeline(uptimes, startTimeMs);
  }

  @NotNull
  private static ValueProvider absoluteValues(@NotNull CounterTimeline counter) {
    // Reads the counter's sample at the timeline index; the timeline argument itself goes unused.
    return (timeline, index) -> counter.get(index).getAbsoluteValueCounter();
  }
}

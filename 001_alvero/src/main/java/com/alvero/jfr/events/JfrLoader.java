/*
 * Loads a JFR file's events, groups them by event type, sorts each group by start time and feeds
 * every event to each handler in a fixed order. It then flushes all handlers. Groups of the three
 * FIRST_TYPES are processed before all other types. The scan also tracks a JVM start time and the
 * latest event start, and the session's uptime is the span between them.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IItemCollection;
import org.openjdk.jmc.common.item.IItemIterable;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;
import org.openjdk.jmc.flightrecorder.CouldNotLoadRecordingException;
import org.openjdk.jmc.flightrecorder.JfrLoaderToolkit;

/**
 * Reads a JFR recording into a session: every event goes through the handlers in time order per
 * event type, after the types that describe the JVM, whose values the others need.
 */
public final class JfrLoader {
  private static final Set<String> FIRST_TYPES = Set.of("jdk.JVMInformation", "jdk.CPUInformation", "jdk.GCHeapConfiguration");

  private JfrLoader() {
  }

  public static void load(@NotNull File file, @NotNull ProfilingSession session) {
    IItemCollection items;
    try {
      items = JfrLoaderToolkit.loadEvents(file);
    } catch (IOException | CouldNotLoadRecordingException e) {
      // Both kinds of load failure become a SnapshotException that keeps the file path and the
      // cause.
      throw new SnapshotException("Cannot read the recording " + file.getAbsolutePath() + ": " + e.getMessage(), e);
    }

    List<List<JfrEvent>> first = new ArrayList<>();
    List<List<JfrEvent>> rest = new ArrayList<>();
    IQuantity jvmStartTime = null;
    IQuantity lastTime = null;
    Map<String, List<JfrEvent>> byType = new LinkedHashMap<>();
    for (IItemIterable iterable : items) {
      IType<IItem> type = iterable.getType();
      // One list per type identifier, in the order the types are first met; a type that appears in
      // several iterables shares one list.
      List<JfrEvent> events = byType.computeIfAbsent(type.getIdentifier(), identifier -> new ArrayList<>());
      for (IItem item : iterable) {
        JfrEvent event = JfrEvent.of(type, item);
        // Items that JfrEvent.of rejects are skipped and affect neither the tracked times nor any
        // handler.
        if (event == null) {
          continue;
        }
        events.add(event);
        if (jvmStartTime == null || event.getStartTime().compareTo(jvmStartTime) < 0) {
          jvmStartTime = event.getStartTime();
        }
        if (lastTime == null || event.getStartTime().compareTo(lastTime) > 0) {
          lastTime = event.getStartTime();
        }
        if (type.getIdentifier().equals("jdk.JVMInformation")) {
          Object start = EventValues.get(event, "jvmStartTime");
          if (start instanceof IQuantity) {
            jvmStartTime = (IQuantity) start;
          }
        }
      }
    }
    for (Map.Entry<String, List<JfrEvent>> entry : byType.entrySet()) {
      // Sorting is within each type only. Events of different types are never interleaved, so
      // handlers see time order inside a type but not across types.
      entry.getValue().sort(Comparator.comparing(JfrEvent::getStartTime));
      (FIRST_TYPES.contains(entry.getKey()) ? first : rest).add(entry.getValue());
    }
    // Null only when no item produced an event; lastTime is then null too, and the uptime below
    // could not be computed.
    if (jvmStartTime == null) {
      throw new SnapshotException("The recording " + file.getAbsolutePath() + " holds no events");
    }

    EventContext context = new EventContext(session, jvmStartTime);
    // Every handler sees every event and filters by type itself. AllocationHandler is told whether
    // any ObjectAllocationSample events exist, so it can ignore the other allocation events.
    List<EventHandler> handlers = List.of(
        new PropertiesHandler(session),
        new TelemetryHandler(session, context),
        new CpuSamplingHandler(session, context),
        new ExceptionHandler(session, context),
        new MonitorHandler(session, context),
        new AllocationHandler(session, context, !byType.getOrDefault("jdk.ObjectAllocationSample", List.of()).isEmpty()),
        new EventTableHandler(session, context));
    // Appending rest after first sets the processing order: the configuration types, then the
    // remaining types in first-seen order.
    first.addAll(rest);
    for (List<JfrEvent> events : first) {
      for (JfrEvent event : events) {
        for (EventHandler handler : handlers) {
          handler.handleEvent(event);
        }
      }
    }
    // flush runs once, after all events, so handlers can write out totals gathered over the whole
    // recording.
    for (EventHandler handler : handlers) {
      handler.flush();
    }
    // A JVM start at 10.000 s and a last event at 70.500 s give an uptime of 60,500,000,000 ns.
    session.getCallGraph().setUptimeNs(lastTime.subtract(jvmStartTime).clampedLongValueIn(UnitLookup.NANOSECOND));
  }
}

/*
 * Stores every JFR event as a row of int values in a per-type event table. The first event of a
 * type builds its table: one column per accessor key, with start time, duration and event thread
 * mapped to fixed column names and other keys named from their descriptions, and the table's
 * description is written to the event store right away. handleEvent then walks the same accessor
 * keys in the same order, turning each value into ints (split times, thread ids, string ids, stack
 * ids) and stores the row under a record id shared by all tables.
 */
package com.alvero.jfr.events;

import collections.primitive.IntVector;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.EventTable;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.EventTablesRecordProto;
import com.alvero.util.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.openjdk.jmc.common.IDescribable;
import org.openjdk.jmc.common.IMCClassLoader;
import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.IMCType;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.common.unit.ContentType;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.LinearKindOfQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;
import org.openjdk.jmc.common.util.TypeHandling;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

final class EventTableHandler implements EventHandler {
  @NotNull private final ProfilingSession session;
  @NotNull private final EventContext eventContext;
  /**
   * One table per event type, created on first use; table ids and record ids both start at 1 and
   * only grow.
   */
  @NotNull private final HashMap<IType<IItem>, EventTable> tables;
  private int nextTableId = 1;
  private int nextRecordId = 1;

  public EventTableHandler(@NotNull ProfilingSession session, @NotNull EventContext eventContext) {
    this.tables = new HashMap<IType<IItem>, EventTable>();
    this.session = session;
    this.eventContext = eventContext;
  }

  @NotNull
  private EventTable getEventTable(@NotNull IType<IItem> type) {
    EventTable result = tables.get(type);
    if (result != null) {
      return result;
    }

    EventTable table =
        new EventTable(session.getEventStore(), nextTableId++, type.getName());
    // Types whose identifier lacks the "jdk." prefix are flagged custom.
    table.setCustom(!type.getIdentifier().startsWith("jdk."));
    for (Map.Entry<? extends IAccessorKey<?>, ? extends IDescribable> e :
        type.getAccessorKeys().entrySet()) {
      IAccessorKey<?> key = e.getKey();
      if (key.equals(JfrAttributes.START_TIME)) {
        table.addColumn("uptime_ns", 1);
        continue;
      }
      if (key.equals(JfrAttributes.DURATION)) {
        table.addColumn("uptime_ns.end", 1);
        continue;
      }
      if (key.equals(JfrAttributes.EVENT_THREAD)) {
        table.addColumn("thread", 0);
        continue;
      }

      // Escaping keeps a described attribute from taking one of the fixed names; an attribute
      // named "thread" gets the column "thread ".
      String columnName = escapeColumnName(e.getValue().getName());
      ContentType<?> contentType = key.getContentType();
      if (contentType.equals(UnitLookup.CLASS) || contentType.equals(UnitLookup.CLASS_LOADER)) {
        table.addColumn(columnName, 4);
        continue;
      }
      if (contentType.equals(UnitLookup.STACKTRACE)) {
        // Only the key with identifier "stackTrace" becomes the frame column; any other
        // stack-trace key is a plain column holding a placeholder string.
        if ("stackTrace".equals(key.getIdentifier())) {
          table.addColumn("frame", 0);
        } else {
          table.addColumn(columnName, 2);
        }
        continue;
      }

      // Add units for numeric columns
      if (contentType instanceof LinearKindOfQuantity) {
        IUnit defaultUnit = ((LinearKindOfQuantity) contentType).getDefaultUnit();
        // Percent quantities get " (%)" appended, so "CPU Load" becomes "CPU Load (%)"; other
        // units keep the plain name.
        if (defaultUnit.equals(UnitLookup.PERCENT)) {
          columnName = columnName + " (%)";
        }
      }

      table.addColumn(columnName, 2);
    }

    // The description is stored before the table is cached, so it is written once per type.
    session.getEventStore().add(
        table.id,
        EventTablesRecordProto.newBuilder()
            .setEventTableDescription(table.getDescription())
            .build());

    tables.put(type, table);
    return table;
  }

  private static String escapeColumnName(@NotNull String s) {
    switch (s) {
      case "uptime_ns":
      case "uptime_ns.end":
      case "exception_str":
      case "thread":
      case "frame":
      case "resource_object_id":
        // A trailing space separates these reserved names from attribute names that match them.
        return s + " ";
      default:
        return s;
    }
  }

  @Override
  public void handleEvent(@NotNull JfrEvent event) {
    IType<IItem> eventType = event.getType();
    EventTable eventTable = getEventTable(eventType);
    int expectedValueCount = eventTable.getValueCount();

    IntVector vector = new IntVector(expectedValueCount);
    // Must visit keys in the same order and with the same branches as getEventTable, or the count
    // check below throws.
    for (Map.Entry<? extends IAccessorKey<?>, ? extends IDescribable> e :
        eventType.getAccessorKeys().entrySet()) {
      IAccessorKey<?> key = e.getKey();
      if (key.equals(JfrAttributes.START_TIME)) {
        long ns = eventContext.getUptime(event).clampedLongValueIn(UnitLookup.NANOSECOND);
        // The 64-bit uptime goes in as low then high int; 4294967301 ns is stored as 5 then 1.
        vector.add((int) (ns));
        vector.add((int) (ns >> 32));
        continue;
      }
      if (key.equals(JfrAttributes.DURATION)) {
        // A type listing DURATION is expected to carry a value for it; requireNonNull throws
        // otherwise.
        IQuantity duration = Objects.requireNonNull(event.getAttributeValue(JfrAttributes.DURATION));
        long endNs =
            eventContext.getUptime(event).add(duration).clampedLongValueIn(UnitLookup.NANOSECOND);
        vector.add((int) (endNs));
        vector.add((int) (endNs >> 32));
        continue;
      }
      if (key.equals(JfrAttributes.EVENT_THREAD)) {
        IMCThread thread = event.getEventThread();
        vector.add(eventContext.getThreadIds().getThreadId(thread));
        continue;
      }

      ContentType<?> contentType = key.getContentType();
      if (contentType.equals(UnitLookup.CLASS)) {
        IMCType type = (IMCType) event.getValue(key);
        // Class names go through the call graph's name resolver; class loader names below are
        // stored as read.
        String s = type != null ? session.getCallGraph().getNameResolver().resolve(type.getFullName()) : null;
        vector.add(session.getValueStringId(s));
        continue;
      }
      if (contentType.equals(UnitLookup.CLASS_LOADER)) {
        IMCClassLoader classLoader = (IMCClassLoader) event.getValue(key);
        IMCType type = classLoader != null ? classLoader.getType() : null;
        String s = type != null ? type.getFullName() : null;
        vector.add(session.getValueStringId(s));
        continue;
      }
      if (contentType.equals(UnitLookup.STACKTRACE)) {
        if ("stackTrace".equals(key.getIdentifier())) {
          int frameId = eventContext.getStackTraceEncoder().getStackTraceId(event);
          vector.add(frameId);
        } else {
          // Every stack trace other than "stackTrace" gets the same placeholder string id.
          vector.add(session.getStringId("<stack trace>"));
        }
        continue;
      }

      // Remaining values are formatted by JMC's TypeHandling; a missing value passes null on.
      String val = valueToString(key, event);
      vector.add(session.getValueStringId(val));
    }

    int actualValueCount = vector.size();
    // Catches a row that has drifted from the column layout built when the table was created.
    if (actualValueCount != expectedValueCount) {
      throw new RuntimeException(
          "Value count mismatch for "
              + TextUtils.quote(event.getType().getName())
              + ": actual "
              + actualValueCount
              + " expected "
              + expectedValueCount);
    }

    session.getEventStore().add(eventTable.id, nextRecordId++, vector.toArray());
  }

  @Override
  public void flush() {
  }

  @Nullable
  private static <T> String valueToString(
      @NotNull IAccessorKey<T> key, @NotNull JfrEvent event) {
    T value = event.getValue(key);
    if (value == null) {
      return null;
    }

    return TypeHandling.getValueString(value);
  }
}

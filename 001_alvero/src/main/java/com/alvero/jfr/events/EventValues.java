package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;

/**
 * Reads event attributes by their identifier, such as "heapUsed" or "heapSpace:committedSize".
 */
final class EventValues {
  private EventValues() {
  }

  @Nullable
  static Object get(@NotNull JfrEvent event, @NotNull String identifier) {
    for (IAccessorKey<?> key : event.getType().getAccessorKeys().keySet()) {
      if (key.getIdentifier().equals(identifier)) {
        return event.getValue(key);
      }
    }
    return null;
  }

  @Nullable
  static String text(@NotNull JfrEvent event, @NotNull String identifier) {
    Object value = get(event, identifier);
    return value == null ? null : value.toString();
  }

  /**
   * Memory in bytes, time spans in nanoseconds, fractions as 0 to 1 times 1,000,000, other numbers
   * as they are; 0 when the event lacks the attribute.
   */
  static long number(@NotNull JfrEvent event, @NotNull String identifier) {
    Object value = get(event, identifier);
    if (value instanceof IQuantity) {
      IQuantity q = (IQuantity) value;
      if (q.getUnit().getContentType() == UnitLookup.MEMORY) {
        return q.clampedLongValueIn(UnitLookup.BYTE);
      }
      if (q.getUnit().getContentType() == UnitLookup.TIMESPAN) {
        return q.clampedLongValueIn(UnitLookup.NANOSECOND);
      }
      if (q.getUnit().getContentType() == UnitLookup.PERCENTAGE) {
        return Math.round(q.doubleValueIn(UnitLookup.PERCENT_UNITY) * 1_000_000);
      }
      return q.longValue();
    }
    return value instanceof Number ? ((Number) value).longValue() : 0L;
  }
}

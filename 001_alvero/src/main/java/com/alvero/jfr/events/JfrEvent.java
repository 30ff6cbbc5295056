/*
 * Wraps a JMC item with its type, pulling out the start time, event thread and stack frames once
 * so handlers can read them without going back to the accessors. The static factory refuses items
 * with no start time; other attributes are read on demand through accessors and come back null
 * when the type lacks them.
 */
package com.alvero.jfr.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.logging.Log;

import org.openjdk.jmc.common.IDescribable;
import org.openjdk.jmc.common.IMCFrame;
import org.openjdk.jmc.common.IMCStackTrace;
import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.UnitLookup;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

class JfrEvent {
  @NotNull private final IItem item;
  @NotNull private final IType<IItem> type;
  @NotNull private final IQuantity startTime;
  @Nullable private final IMCThread eventThread;
  /**
   * Null when the type has no "stackTrace" key or the trace is null; an empty list when the trace
   * has no frames.
   */
  @Nullable private final ArrayList<StackFrame> frames;

  @Nullable
  public static JfrEvent of(@NotNull IType<IItem> type, @NotNull IItem item) {
    // The accessor is null when the type has no start time attribute, and the member may still be
    // null for a given item.
    IMemberAccessor<IQuantity, IItem> startTimeAccessor =
        JfrAttributes.START_TIME.getAccessor(type);
    IQuantity startTime = startTimeAccessor != null ? startTimeAccessor.getMember(item) : null;
    if (startTime == null) {
      Log.warn(
          "Attribute "
              + JfrAttributes.START_TIME.getIdentifier()
              + " not found in type "
              + type.getIdentifier());
      // Callers must handle null: the item is logged and not wrapped.
      return null;
    }

    return new JfrEvent(type, item, startTime);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private JfrEvent(@NotNull IType<IItem> type, @NotNull IItem item, @NotNull IQuantity startTime) {
    this.type = type;
    this.item = item;
    this.startTime = startTime;

    // Read after type and item are set, since getAttributeValue depends on both.
    this.eventThread = getAttributeValue(JfrAttributes.EVENT_THREAD);

    ArrayList<StackFrame> frames = null;
    for (Map.Entry<? extends IAccessorKey, ? extends IDescribable> e :
        type.getAccessorKeys().entrySet()) {
      IAccessorKey key = e.getKey();
      if (key.getContentType().equals(UnitLookup.STACKTRACE)
          && "stackTrace".equals(key.getIdentifier())) {
        IMCStackTrace stackTrace = (IMCStackTrace) getValue(key);
        if (stackTrace != null) {
          List<? extends IMCFrame> jmcFrames = stackTrace.getFrames();
          frames = new ArrayList<StackFrame>(jmcFrames.size());
          for (IMCFrame jmcFrame : jmcFrames) {
            // Frames keep JMC's order, index 0 being the frame StackTraceEncoder treats as the
            // top.
            frames.add(new StackFrame(jmcFrame));
          }
        }
        break;
      }
    }
    this.frames = frames;
  }

  @NotNull
  public IQuantity getStartTime() {
    return this.startTime;
  }

  @NotNull
  public IType<IItem> getType() {
    return this.type;
  }

  @Nullable
  public IMCThread getEventThread() {
    return this.eventThread;
  }

  @Nullable
  public ArrayList<? extends StackFrame> getFrames() {
    return this.frames;
  }

  @Nullable
  public <T> T getValue(@NotNull IAccessorKey<T> accessorKey) {
    return readValue(this.type, this.item, accessorKey);
  }

  @Nullable
  public <T> T getAttributeValue(@NotNull IAttribute<T> attribute) {
    // Looks up through the attribute's accessor for this type, unlike getValue, which asks the
    // type for the key's accessor.
    IMemberAccessor<T, IItem> accessor = attribute.getAccessor(this.type);
    return accessor != null ? accessor.getMember(this.item) : null;
  }

  @Nullable
  public static <T> T readValue(
      @NotNull IType<IItem> type,
      @NotNull IItem item,
      @NotNull IAccessorKey<T> accessorKey) {
    IMemberAccessor<T, IItem> accessor = type.getAccessor(accessorKey);
    return accessor != null ? accessor.getMember(item) : null;
  }
}

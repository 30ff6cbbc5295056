package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.help.ValueFormat;

/**
 * A column of call-tree values: a value per frame, over all threads or for one thread, of the
 * current session or of a given one.
 */
public abstract class Measure {
  public static final Measure[] EMPTY_ARRAY = new Measure[0];

  public enum ColumnType {
    CPU_INVOCATION_COUNT,
    OTHER
  }

  public enum Kind {
    OWN_WEIGHT,
    CPU_INVOCATION_COUNT,
    AVERAGE,
    OTHER
  }

  /**
   * The frame's value over all threads.
   */
  public abstract long getValue(int frame);

  public abstract long getValueForSession(@NotNull ProfilingSession session, int frame);

  /**
   * The frame's value in one thread.
   */
  public abstract long getValueForNode(@NotNull FinalizerInfo thread, int frame);

  public abstract long getValueForNodeInSession(@NotNull ProfilingSession session, @NotNull FinalizerInfo thread, int frame);

  @NotNull
  public abstract String getName();

  @NotNull
  public abstract String getDescription();

  /**
   * What a value is divided by for display, such as 1000 for microseconds shown as milliseconds.
   */
  public long getUnitDivisor() {
    return 1;
  }

  @NotNull
  public ValueFormat getValueFormat() {
    return ValueFormat.VALUE_AS_IS;
  }

  public boolean isTimeBased() {
    return false;
  }

  /**
   * The value of the whole tree; -1 when it is the value of frame 0.
   */
  public long getTotal() {
    return -1;
  }

  public long getSessionTotal(@NotNull ProfilingSession session) {
    return getTotal();
  }

  /**
   * True when a frame's value adds up the values of the frames below it.
   */
  public boolean isAdditive() {
    return false;
  }

  /**
   * Values below it mark no hot spot.
   */
  public long getThreshold() {
    return 0;
  }

  /**
   * The column's width; 0 leaves it to the table.
   */
  public int getWidth() {
    return 0;
  }

  /**
   * True when the column shows at first.
   */
  public boolean isDefault() {
    return true;
  }

  /**
   * True when a cell shows its share of the tree's value.
   */
  public boolean isPercentageShown() {
    return isTimeBased();
  }

  @NotNull
  public ColumnType getColumnType() {
    return ColumnType.OTHER;
  }

  @NotNull
  public Kind getKind() {
    return getColumnType() == ColumnType.CPU_INVOCATION_COUNT ? Kind.CPU_INVOCATION_COUNT : Kind.OTHER;
  }
}

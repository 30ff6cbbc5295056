package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.model.ConstantPool;
import com.alvero.types.ClassRef;

import java.util.ArrayList;

/**
 * Exception counts by row: how often one class was thrown in one thread at one frame.
 */
public final class ExceptionTable {
  public static final class Entry {
    /**
     * The frame the exceptions were thrown at; 0 when the stack is unknown.
     */
    public final int frame;
    @NotNull public final ClassRef location;
    public final int thread;
    public final long count;

    Entry(int frame, @NotNull ClassRef location, int thread, long count) {
      this.frame = frame;
      this.location = location;
      this.thread = thread;
      this.count = count;
    }
  }

  public interface Consumer {
    void accept(int row, @NotNull Entry entry);
  }

  @NotNull private final StringResolver strings;
  @NotNull private final ConstantPool pool;
  @NotNull private final ArrayList<Entry> rows = new ArrayList<>();

  public ExceptionTable(@NotNull StringResolver strings, @NotNull ConstantPool pool) {
    this.strings = strings;
    this.pool = pool;
  }

  /**
   * Stores the row: classId is the string id of the class name, frame the frame thrown at.
   */
  public synchronized void putRecord(int row, int classId, int thread, int frame, long count) {
    while (rows.size() <= row) {
      rows.add(null);
    }
    rows.set(row, new Entry(frame, ClassRef.of(pool, strings.getString(classId)), thread, count));
  }

  public synchronized boolean hasRecords() {
    return rows.stream().anyMatch(e -> e != null);
  }

  public void forEach(@NotNull Consumer consumer) {
    ArrayList<Entry> copy;
    synchronized (this) {
      copy = new ArrayList<>(rows);
    }
    for (int row = 0; row < copy.size(); row++) {
      if (copy.get(row) != null) {
        consumer.accept(row, copy.get(row));
      }
    }
  }
}

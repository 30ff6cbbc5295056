package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.types.ClassRef;

import java.util.ArrayList;

/**
 * Monitor waits: how long and how often a thread waited on a monitor of one class at one frame,
 * with the thread that held or notified the monitor.
 */
public final class CallRecords {
  public static final class Record {
    /**
     * The frame the waits happened at.
     */
    public final int nodeId;
    public final int threadId;
    /**
     * 0 when the owner is unknown.
     */
    public final int ownerThreadId;
    @Nullable public final ClassRef monitorClass;
    /**
     * In nanoseconds.
     */
    public final long waitTime;
    public final long waitCount;

    public Record(int nodeId, int threadId, int ownerThreadId, @Nullable ClassRef monitorClass, long waitTime, long waitCount) {
      this.nodeId = nodeId;
      this.threadId = threadId;
      this.ownerThreadId = ownerThreadId;
      this.monitorClass = monitorClass;
      this.waitTime = waitTime;
      this.waitCount = waitCount;
    }
  }

  public interface Consumer {
    void accept(int index, @NotNull Record record);
  }

  @NotNull private final ArrayList<Record> records = new ArrayList<>();

  public synchronized void add(@NotNull Record record) {
    records.add(record);
  }

  public synchronized boolean isEmpty() {
    return records.isEmpty();
  }

  public void forEach(@NotNull Consumer consumer) {
    ArrayList<Record> copy;
    synchronized (this) {
      copy = new ArrayList<>(records);
    }
    for (int i = 0; i < copy.size(); i++) {
      consumer.accept(i, copy.get(i));
    }
  }
}

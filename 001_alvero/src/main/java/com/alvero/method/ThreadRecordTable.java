package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.ThreadProfilingRecordProto;

import java.util.ArrayList;

/**
 * Thread-state records gathered while a recording is read, written to the call graph at the end.
 */
public final class ThreadRecordTable {
  /**
   * The states a thread-state record gives a thread.
   */
  public static final int STATE_BLOCKED = 2;
  public static final int STATE_WAITING = 3;
  public static final int STATE_RUNNING = 5;

  @NotNull private final ArrayList<ThreadProfilingRecordProto.Builder> records = new ArrayList<>();

  @NotNull
  public ThreadProfilingRecordProto.Builder newRecord() {
    ThreadProfilingRecordProto.Builder record = ThreadProfilingRecordProto.newBuilder();
    records.add(record);
    return record;
  }

  public void writeTo(@NotNull CallGraph callGraph) {
    for (ThreadProfilingRecordProto.Builder record : records) {
      callGraph.addThreadRecord(record.build());
    }
    records.clear();
  }
}

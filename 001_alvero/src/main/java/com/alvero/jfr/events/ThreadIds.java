package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.ThreadTable;

import java.util.HashMap;

import org.openjdk.jmc.common.IMCThread;
import org.openjdk.jmc.common.IMCThreadGroup;

/**
 * Numbers the threads of a recording from 1 and registers each in the session's thread table.
 */
final class ThreadIds {
  @NotNull private final ThreadTable threads;
  @NotNull private final HashMap<Object, Integer> ids = new HashMap<>();

  ThreadIds(@NotNull ThreadTable threads) {
    this.threads = threads;
  }

  /**
   * 0 for no thread. Threads are told apart by their Java thread id, or by name if they have none.
   */
  public int getThreadId(@Nullable IMCThread thread) {
    if (thread == null) {
      return 0;
    }
    String name = thread.getThreadName() != null ? thread.getThreadName() : "<unnamed thread>";
    Object key = thread.getThreadId() != null ? thread.getThreadId() : name;
    Integer id = ids.get(key);
    if (id == null) {
      id = ids.size() + 1;
      ids.put(key, id);
      IMCThreadGroup group = thread.getThreadGroup();
      String groupName = group != null && group.getName() != null ? group.getName() : "";
      long javaId = thread.getThreadId() != null ? thread.getThreadId() : 0L;
      threads.put(id, new FinalizerInfo(id, name, groupName, false, javaId, false, 0L, 0L));
    }
    return id;
  }
}

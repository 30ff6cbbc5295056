package com.alvero.model;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.CounterDefinitionRecordProto;

import java.util.ArrayList;

/**
 * The telemetry counters a session defines, by index.
 */
public final class MemoryInfo {
  @NotNull private final ArrayList<CounterDefinitionRecordProto> definitions = new ArrayList<>();

  /**
   * Returns the index of the new definition.
   */
  public synchronized int add(@NotNull CounterDefinitionRecordProto definition) {
    definitions.add(definition);
    return definitions.size() - 1;
  }

  /**
   * -1 when no counter has the name.
   */
  public synchronized int indexOf(@NotNull String name) {
    for (int i = 0; i < definitions.size(); i++) {
      if (definitions.get(i).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  @NotNull
  public synchronized CounterDefinitionRecordProto getDefinition(int index) {
    return definitions.get(index);
  }

  public synchronized int size() {
    return definitions.size();
  }
}

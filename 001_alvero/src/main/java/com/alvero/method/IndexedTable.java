package com.alvero.method;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.Arrays;

/**
 * Methods by table index. Index 0 is never a method; a slot may be reserved with no method in it.
 */
public abstract class IndexedTable {
  public interface Consumer {
    void accept(int index, @NotNull MethodInfo method);
  }

  @NotNull private final Message tableDefaultInstance;
  @NotNull private MethodInfo[] methods;
  private int maxIndex;

  protected IndexedTable(@NotNull Message tableDefaultInstance) {
    this.tableDefaultInstance = tableDefaultInstance;
    this.methods = new MethodInfo[16];
    this.maxIndex = 1;
  }

  protected IndexedTable(@NotNull IndexedTable other) {
    this.tableDefaultInstance = other.tableDefaultInstance;
    this.methods = other.methods.clone();
    this.maxIndex = other.maxIndex;
  }

  /**
   * The table message whose records this table reads and writes.
   */
  @NotNull
  public Message getTableDefaultInstance() {
    return tableDefaultInstance;
  }

  public void addMethod(int index, @Nullable MethodInfo method) {
    if (index >= methods.length) {
      methods = Arrays.copyOf(methods, Math.max(index + 1, methods.length * 2));
    }
    methods[index] = method;
    maxIndex = Math.max(maxIndex, index + 1);
  }

  /**
   * Null for a reserved slot and for an index past the table.
   */
  @Nullable
  public Object get(int index) {
    return index >= 0 && index < methods.length ? methods[index] : null;
  }

  @NotNull
  public MethodInfo getMethod(int index) {
    Object method = get(index);
    if (method == null) {
      throw new IllegalArgumentException("No method at index " + index);
    }
    return (MethodInfo) method;
  }

  /**
   * One past the highest index in use, and at least 1: the first index no method or reservation
   * holds.
   */
  public int getMaxIndex() {
    return maxIndex;
  }

  /**
   * How many slots hold a method.
   */
  public int size() {
    int count = 0;
    for (int i = 0; i < maxIndex; i++) {
      if (methods[i] != null) {
        count++;
      }
    }
    return count;
  }

  /**
   * Visits the slots that hold a method, in index order.
   */
  public void forEach(@NotNull Consumer consumer) {
    for (int i = 0; i < maxIndex; i++) {
      if (methods[i] != null) {
        consumer.accept(i, methods[i]);
      }
    }
  }

  abstract void readRecord(int tableIndex, @NotNull GeneratedMessage.Builder builder);

  @Nullable
  public abstract Message writeRecord(int tableIndex, @NotNull GeneratedMessage.Builder builder);
}

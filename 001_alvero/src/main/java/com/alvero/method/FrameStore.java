package com.alvero.method;

import a.a.ba;
import com.alvero.annotations.NotNull;
import com.alvero.help.data.function.FrameConsumer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interns frame records. A record's index is the key the frame table stores for a frame; index 0
 * is the root's empty record.
 */
public final class FrameStore {
  @NotNull private final ArrayList<FrameRecord> records = new ArrayList<>();
  @NotNull private final HashMap<FrameRecord, Integer> indexes = new HashMap<>();

  public FrameStore() {
    add(new FrameRecord(0, 0, 0));
  }

  /**
   * The key of (source, method, line), added if new.
   */
  public synchronized int pack(int source, int method, int line) {
    FrameRecord record = new FrameRecord(source, method, line);
    Integer index = indexes.get(record);
    return index != null ? index : add(record);
  }

  /**
   * Appends the record under the next key, so records added in order keep their keys.
   */
  public synchronized int add(@NotNull FrameRecord record) {
    int index = records.size();
    records.add(record);
    indexes.putIfAbsent(record, index);
    return index;
  }

  /**
   * Fills a merge's cache with the records held now, by method and line.
   */
  public synchronized void init(@NotNull ba cache) {
    for (int key = 1; key < records.size(); key++) {
      cache.put(mergeKey(records.get(key).method, records.get(key).line), key);
    }
  }

  /**
   * The key of a record of the method at the line: one the cache knows, or a new one.
   */
  public synchronized int mergeFrame(@NotNull ba cache, int method, int line) {
    long mergeKey = mergeKey(method, line);
    int key = cache.get(mergeKey);
    if (key == 0) {
      key = add(new FrameRecord(0, method, line));
      cache.put(mergeKey, key);
    }
    return key;
  }

  private static long mergeKey(int method, int line) {
    return ((long) method << 32) | (line & 0xFFFFFFFFL);
  }

  @NotNull
  public synchronized FrameRecord get(int key) {
    return records.get(key);
  }

  public synchronized int size() {
    return records.size();
  }

  /**
   * Visits the records from key 1 on, so adding them in order to a new store keeps their keys.
   */
  public void forEach(@NotNull FrameConsumer<FrameRecord> consumer) {
    for (int i = 1; i < size(); i++) {
      consumer.accept(get(i));
    }
  }
}

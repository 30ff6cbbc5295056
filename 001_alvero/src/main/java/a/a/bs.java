package a.a;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sums long values by object key; an absent key gives 0. */
public class bs<K> {
  /** A visitor of entries; returning false stops the walk. */
  @FunctionalInterface
  public interface EntryProcedure<K> {
    boolean execute(K key, long value);
  }

  private final LinkedHashMap<K, Long> map = new LinkedHashMap<>();

  public void c(K key, long delta) {
    map.merge(key, delta, Long::sum);
  }

  public long get(K key) {
    Long value = map.get(key);
    return value == null ? 0L : value;
  }

  public int size() {
    return map.size();
  }

  public boolean a(EntryProcedure<? super K> procedure) {
    for (Map.Entry<K, Long> e : map.entrySet()) {
      if (!procedure.execute(e.getKey(), e.getValue())) return false;
    }
    return true;
  }

  public bt<K> axK() {
    return new bt<>(map.keySet().iterator());
  }
}

package collections.primitive;

import java.util.LinkedHashMap;

/** Maps long keys to objects, keeping the order in which keys were added. */
public class LongKeyMap<V> {
  private final LinkedHashMap<Long, V> map = new LinkedHashMap<>();

  public V get(long key) {
    return map.get(key);
  }

  public void put(long key, V value) {
    map.put(key, value);
  }

  public int size() {
    return map.size();
  }

  public Object[] values() {
    return map.values().toArray();
  }
}

/*
 * Stores long values by int key in a HashMap and reads 0 for an absent key.
 */
package a.a;

import collections.primitive.IntLongProcedure;

import java.util.HashMap;
import java.util.Map;

/** Maps int keys to long values; an absent key gives 0. */
public class ag {
  private final HashMap<Integer, Long> map;

  public ag() {
    map = new HashMap<>();
  }

  public ag(int capacity, float loadFactor) {
    map = new HashMap<>(capacity, loadFactor);
  }

  public long get(int key) {
    Long value = map.get(key);
    return value == null ? 0L : value;
  }

  public void q(int key, long value) {
    map.put(key, value);
  }

  /**
   * Adds delta to the stored value, and an absent key starts at delta, so m(7, 5) on an empty map
   * stores 5.
   */
  public void m(int key, long delta) {
    map.merge(key, delta, Long::sum);
  }

  public int size() {
    return map.size();
  }

  /**
   * Returns false as soon as the procedure stops the walk and true after every entry has been
   * visited.
   */
  public boolean b(IntLongProcedure procedure) {
    for (Map.Entry<Integer, Long> e : map.entrySet()) {
      if (!procedure.execute(e.getKey(), e.getValue())) return false;
    }
    return true;
  }
}

package collections.primitive;

import java.util.HashMap;
import java.util.Map;

/** Maps int keys to int values; an absent key gives 0. */
public class IntIntMap {
  /** A visitor of entries; returning false stops the walk. */
  @FunctionalInterface
  public interface EntryProcedure {
    boolean execute(int key, int value);
  }

  private final HashMap<Integer, Integer> map = new HashMap<>();

  public int get(int key) {
    Integer value = map.get(key);
    return value == null ? 0 : value;
  }

  public void put(int key, int value) {
    map.put(key, value);
  }

  public void addTo(int key, int delta) {
    map.merge(key, delta, Integer::sum);
  }

  public int size() {
    return map.size();
  }

  public boolean forEachEntry(EntryProcedure procedure) {
    for (Map.Entry<Integer, Integer> e : map.entrySet()) {
      if (!procedure.execute(e.getKey(), e.getValue())) return false;
    }
    return true;
  }
}

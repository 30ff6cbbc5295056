/*
 * Wraps a HashMap from boxed int keys to values and offers int-keyed lookups, updates and walks.
 * get returns null both for an absent key and for a key that holds null.
 */
package collections.primitive;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Maps int keys to objects. */
public class IntKeyMap<V> {
  /** A visitor of entries; returning false stops the walk. */
  @FunctionalInterface
  public interface EntryProcedure<V> {
    boolean execute(int key, V value);
  }

  private final HashMap<Integer, V> map;

  public IntKeyMap() {
    map = new HashMap<>();
  }

  /**
   * The capacity goes to the HashMap as its initial capacity.
   */
  public IntKeyMap(int capacity) {
    map = new HashMap<>(capacity);
  }

  public V get(int key) {
    return map.get(key);
  }

  public V put(int key, V value) {
    // Returns the value this replaced, or null when the key had none.
    return map.put(key, value);
  }

  public boolean containsKey(int key) {
    return map.containsKey(key);
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public void clear() {
    map.clear();
  }

  public int[] keys() {
    // Makes a new array on each call, in the map's iteration order, so later changes to the map do
    // not alter it.
    return map.keySet().stream().mapToInt(Integer::intValue).toArray();
  }

  public void forEachValue(Consumer<? super V> procedure) {
    map.values().forEach(procedure);
  }

  public boolean forEachEntry(EntryProcedure<? super V> procedure) {
    for (Map.Entry<Integer, V> e : map.entrySet()) {
      // Returns false as soon as the procedure does and leaves the remaining entries unvisited;
      // returns true after a full walk.
      if (!procedure.execute(e.getKey(), e.getValue())) return false;
    }
    return true;
  }
}

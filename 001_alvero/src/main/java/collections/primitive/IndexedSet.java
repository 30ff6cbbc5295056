package collections.primitive;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps objects to int values (indexes or counts) in the order the objects were added; an absent object gives 0. */
public class IndexedSet<T> {
  /** A visitor of entries; returning false stops the walk. */
  @FunctionalInterface
  public interface EntryProcedure<T> {
    boolean execute(T object, int value);
  }

  private final LinkedHashMap<T, Integer> map = new LinkedHashMap<>();

  public int get(T object) {
    Integer value = map.get(object);
    return value == null ? 0 : value;
  }

  public void put(T object, int value) {
    map.put(object, value);
  }

  public void addTo(T object, int delta) {
    map.merge(object, delta, Integer::sum);
  }

  public boolean containsKey(T object) {
    return map.containsKey(object);
  }

  public int size() {
    return map.size();
  }

  public void clear() {
    map.clear();
  }

  public boolean forEachIndexed(EntryProcedure<? super T> procedure) {
    for (Map.Entry<T, Integer> e : map.entrySet()) {
      if (!procedure.execute(e.getKey(), e.getValue())) return false;
    }
    return true;
  }
}

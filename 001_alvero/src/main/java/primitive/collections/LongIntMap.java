package primitive.collections;

import java.util.HashMap;

/** Maps long keys to int values; an absent key gives 0. */
public class LongIntMap {
  private final HashMap<Long, Integer> map = new HashMap<>();

  public int get(long key) {
    Integer value = map.get(key);
    return value == null ? 0 : value;
  }

  public void put(long key, int value) {
    map.put(key, value);
  }

  public int size() {
    return map.size();
  }
}

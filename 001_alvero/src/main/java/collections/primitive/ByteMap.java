package collections.primitive;

import java.util.HashMap;

/** Maps int keys to bytes; an absent key gives 0. */
public class ByteMap {
  private final HashMap<Integer, Byte> map;

  public ByteMap(int capacity, float loadFactor) {
    map = new HashMap<>(capacity, loadFactor);
  }

  public byte get(int key) {
    Byte value = map.get(key);
    return value == null ? 0 : value;
  }

  public void put(int key, byte value) {
    map.put(key, value);
  }
}

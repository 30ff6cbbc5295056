package a.a;

import collections.primitive.IntKeyMap;

/** Walks the entries of a map: asw() moves to the next one, ahR() and ahS() give its key and value. */
public class am {
  private final int[] keys;
  private final IntKeyMap<?> map;
  private int index = -1;

  am(IntKeyMap<?> map) {
    this.map = map;
    this.keys = map.keys();
  }

  public boolean hasNext() {
    return index + 1 < keys.length;
  }

  public void asw() {
    index++;
  }

  public int ahR() {
    return keys[index];
  }

  public Object ahS() {
    return map.get(keys[index]);
  }
}

/*
 * An IndexedSet whose bA reads an object's int, reading 0 when the object is absent, and whose d
 * stores it.
 */
package a.a;

import collections.primitive.IndexedSet;

public class bp<K> extends IndexedSet<K> {
  public int bA(K key) {
    return get(key);
  }

  public void d(K key, int value) {
    put(key, value);
  }
}

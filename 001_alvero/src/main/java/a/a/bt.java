package a.a;

import java.util.Iterator;

/** Walks the keys of a bs: asw() moves to the next one, axJ() gives it. */
public class bt<K> {
  private final Iterator<K> keys;
  private K current;

  bt(Iterator<K> keys) {
    this.keys = keys;
  }

  public boolean hasNext() {
    return keys.hasNext();
  }

  public void asw() {
    current = keys.next();
  }

  public K axJ() {
    return current;
  }
}

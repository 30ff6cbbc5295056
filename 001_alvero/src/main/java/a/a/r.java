package a.a;

import primitive.collections.IntList;

public class r extends IntList {
  public r() {
  }

  public r(int capacity) {
    super(capacity);
  }

  public void dK(int value) {
    add(value);
  }

  public int cP(int index) {
    return get(index);
  }

  public boolean kL() {
    return isEmpty();
  }
}

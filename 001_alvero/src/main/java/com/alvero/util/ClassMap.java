/*
 * An IntKeyMap that can create a missing value on lookup and can copy its values into a list.
 */
package com.alvero.util;

import collections.primitive.IntKeyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/** Objects by class or method id. */
public class ClassMap<T> extends IntKeyMap<T> {
  public T computeIfAbsent(int id, IntFunction<? extends T> factory) {
    T value = get(id);
    // A stored null counts as absent, so the factory runs again for that id.
    if (value == null) {
      value = factory.apply(id);
      put(id, value);
    }
    return value;
  }

  public List<T> toList() {
    List<T> result = new ArrayList<>(size());
    forEachEntry((id, value) -> result.add(value));
    return result;
  }
}

package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A session's string table. Id 0 stands for no string; every other id names one interned string.
 */
public final class StringResolver {
  @NotNull private final ArrayList<String> strings = new ArrayList<>();
  @NotNull private final HashMap<String, Integer> ids = new HashMap<>();

  public StringResolver() {
    strings.add(null);
  }

  /**
   * 0 for null; the same id for equal strings.
   */
  public synchronized int getId(@Nullable String s) {
    if (s == null) {
      return 0;
    }
    Integer id = ids.get(s);
    if (id == null) {
      id = strings.size();
      strings.add(s);
      ids.put(s, id);
    }
    return id;
  }

  /**
   * Null for id 0 and for ids that name no string.
   */
  @Nullable
  public synchronized Object get(int id) {
    return id > 0 && id < strings.size() ? strings.get(id) : null;
  }

  /**
   * The empty string where {@link #get} gives null.
   */
  @NotNull
  public String getString(int id) {
    Object s = get(id);
    return s == null ? "" : (String) s;
  }

  public synchronized int size() {
    return strings.size();
  }
}

package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.method.EventTable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The event tables that the timeline and the events call tree show: at first the tables whose
 * events have call sites (stack traces), then as the user picks them. Each included table has a
 * color of its own.
 */
final class TableSet {
  private static final Color[] COLORS = {
      new Color(0x4C95D5), new Color(0xE07B39), new Color(0x3FA34D), new Color(0x9A5BC4),
      new Color(0xD14B6E), new Color(0x2BA5A5), new Color(0xB59A2B), new Color(0x7A7A7A)};

  @NotNull private final AppModel model;
  @NotNull private final HashMap<Integer, Boolean> included = new HashMap<>();
  @NotNull private final ArrayList<Runnable> listeners = new ArrayList<>();

  TableSet(@NotNull AppModel model) {
    this.model = model;
  }

  public boolean isIncluded(@NotNull EventTable table) {
    return included.getOrDefault(table.id, table.stackColumn != null);
  }

  /**
   * Listeners learn of the change from {@link #fireChanged}.
   */
  public void setIncluded(@NotNull EventTable table, boolean included) {
    this.included.put(table.id, included);
  }

  public void fireChanged() {
    for (Runnable listener : new ArrayList<>(listeners)) {
      listener.run();
    }
  }

  public void addListener(@NotNull Runnable listener) {
    listeners.add(listener);
  }

  /**
   * The included tables of the current session, by id.
   */
  @NotNull
  public List<EventTable> getTables() {
    List<EventTable> result = new ArrayList<>();
    for (EventTable table : model.getSession().getEventStore().getTables()) {
      if (isIncluded(table)) {
        result.add(table);
      }
    }
    return result;
  }

  @NotNull
  public CallSiteInfo getCallSiteInfo(@NotNull EventTable table) {
    return new CallSiteInfo(isIncluded(table) ? COLORS[table.id % COLORS.length] : null);
  }
}

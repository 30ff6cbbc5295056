package com.alvero.probes.triggers;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A trigger: the event the agent watches for, named with its parameters, and the actions it
 * performs when the event occurs.
 */
public class TriggerListener<A extends TriggerAction> {
  @NotNull public final String myName;
  @NotNull public final LinkedHashMap<String, String> myParameters;
  @NotNull public final ArrayList<A> myActions = new ArrayList<>();

  public TriggerListener(@NotNull String name, @NotNull Map<String, String> parameters) {
    myName = name;
    myParameters = new LinkedHashMap<>(parameters);
  }
}

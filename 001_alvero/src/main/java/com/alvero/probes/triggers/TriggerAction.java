package com.alvero.probes.triggers;

import com.alvero.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a trigger does when its event occurs, named with its parameters.
 */
public final class TriggerAction {
  @NotNull public final String myName;
  @NotNull public final LinkedHashMap<String, String> myParameters;

  public TriggerAction(@NotNull String name, @NotNull Map<String, String> parameters) {
    myName = name;
    myParameters = new LinkedHashMap<>(parameters);
  }
}

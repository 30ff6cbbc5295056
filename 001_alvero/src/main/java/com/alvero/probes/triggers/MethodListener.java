package com.alvero.probes.triggers;

import com.alvero.annotations.NotNull;

import java.util.Map;

/**
 * Fires when a method matching "class : method(parameters)" runs, in an instance of the classes
 * that instanceOf names when it is not empty.
 */
public final class MethodListener extends TriggerListener<TriggerAction> {
  public static final String NAME = "MethodListener";

  @NotNull public final String myMethodPattern;
  @NotNull public final String myInstanceOf;

  public MethodListener(@NotNull Map<String, String> parameters) {
    super(NAME, parameters);
    myMethodPattern = parameters.getOrDefault("methodPattern", "");
    myInstanceOf = parameters.getOrDefault("instanceOf", "");
  }
}

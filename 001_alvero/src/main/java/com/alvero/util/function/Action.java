package com.alvero.util.function;

/** A piece of work with no argument and no result. */
@FunctionalInterface
public interface Action {
  Action NOOP = () -> {
  };

  void call();
}

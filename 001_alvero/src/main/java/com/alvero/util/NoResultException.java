package com.alvero.util;

/** A request that gave no result, for example because it was aborted. */
public class NoResultException extends RuntimeException {
  public NoResultException() {
    super("No result");
  }
}

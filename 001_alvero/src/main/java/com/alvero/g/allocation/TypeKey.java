package com.alvero.g.allocation;

/**
 * The kind of module a class was loaded from.
 */
public enum TypeKey {
  UNKNOWN
}

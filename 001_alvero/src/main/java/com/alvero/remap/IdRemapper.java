package com.alvero.remap;

/**
 * Maps the ids of one snapshot to those of another.
 */
public interface IdRemapper {
  int map(int id);
}

/*
 * Keeps each object's class id in an array indexed by object id. The loader of each root class
 * sits in an array parallel to a sorted copy of the root class ids and is found by binary search.
 */
package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;

import java.util.Arrays;

/**
 * The class of every object, and the loader of every class (-1 until it is set).
 */
public final class RefTable {
  @NotNull
  private final int[] classIds;
  @NotNull
  private final int[] classes;
  @NotNull
  private final int[] loaders;

  private RefTable(int count, @NotNull int[] rootClassIds) {
    classIds = new int[count];
    classes = rootClassIds.clone();
    // binarySearch in the lookups needs this order; an unsorted copy could miss classes that are
    // present.
    Arrays.sort(classes);
    loaders = new int[classes.length];
    Arrays.fill(loaders, -1);
  }

  @NotNull
  public static RefTable create(int count, @NotNull int[] rootClassIds) {
    return new RefTable(count, rootClassIds);
  }

  public int getClassId(int id) {
    return classIds[id];
  }

  public void setClassId(int id, int classId) {
    classIds[id] = classId;
  }

  public int getClassLoaderId(int id) {
    int i = Arrays.binarySearch(classes, id);
    return i >= 0 ? loaders[i] : -1;
  }

  public void setClassLoaderId(int classId, int loaderId) {
    int i = Arrays.binarySearch(classes, classId);
    // An id that is not a root class is ignored, and getClassLoaderId keeps returning -1 for it.
    if (i >= 0) loaders[i] = loaderId;
  }
}

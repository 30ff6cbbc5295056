package com.alvero.g.allocation;

/**
 * The classes of one class loader; loader 0 is the bootstrap loader.
 */
public final class LoaderGroup {
  public static final LoaderGroup[] EMPTY_ARRAY = new LoaderGroup[0];

  private final int index;
  public final int loaderId;

  public LoaderGroup(int index, int loaderId) {
    this.index = index;
    this.loaderId = loaderId;
  }

  public int getIndex() {
    return index;
  }
}

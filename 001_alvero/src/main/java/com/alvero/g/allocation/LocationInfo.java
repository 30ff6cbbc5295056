package com.alvero.g.allocation;

/**
 * Where a class was loaded from: the module it belongs to.
 */
public final class LocationInfo {
  public static final LocationInfo UNKNOWN = new LocationInfo(0);
  public static final LocationInfo[] EMPTY_ARRAY = new LocationInfo[0];

  private final long moduleId;

  public LocationInfo(long moduleId) {
    this.moduleId = moduleId;
  }

  public long getModuleId() {
    return moduleId;
  }
}

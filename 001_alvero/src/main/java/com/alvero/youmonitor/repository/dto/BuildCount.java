/*
 * JSON holder for a single buildCount number, nested inside Retention.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;

public class BuildCount {
  public @SerializedName("buildCount") int buildCount;
}

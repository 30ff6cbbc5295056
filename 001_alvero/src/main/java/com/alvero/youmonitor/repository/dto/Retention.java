/*
 * Retention settings; the build count defaults to a fresh BuildCount holding zero.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.contract.Nullable2;

public class Retention {
  public @SerializedName("count") @Nullable2 BuildCount count = new BuildCount();
}

/*
 * Holds one installation record parsed by Gson from vswhere's JSON: instance id, folder, version
 * and display name, all nullable as read. The getters insist on a value before returning it, and
 * toString and isLegacyVersion build on them.
 */
package com.alvero.clr.vsinstall;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.TextUtils;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;

public class VsInstallation {
  @SerializedName("instanceId")
  @Nullable2
  private String instanceId;
  @SerializedName("installationPath")
  @Nullable2
  private String installationPath;
  @SerializedName("installationVersion")
  @Nullable2
  private String installationVersion;
  @SerializedName("displayName")
  @Nullable2
  private String displayName;

  /**
   * Used for the /instanceIds argument when a single installation is targeted.
   */
  @NotNull
  public String getInstanceId() {
    if (instanceId == null) Assertions.fail();
    String value = instanceId;
    if (value == null) throw new IllegalStateException("Method must not return null");
    return value;
  }

  @NotNull
  final String getInstallationVersion() {
    if (installationVersion == null) Assertions.fail();
    String value = installationVersion;
    if (value == null) throw new IllegalStateException("Method must not return null");
    return value;
  }

  @NotNull
  final String getDisplayName() {
    if (displayName == null) Assertions.fail();
    String value = displayName;
    if (value == null) throw new IllegalStateException("Method must not return null");
    return value;
  }

  @NotNull
  final String getInstallationPath() {
    if (installationPath == null) Assertions.fail();
    String value = installationPath;
    if (value == null) throw new IllegalStateException("Method must not return null");
    return value;
  }

  /**
   * Any view that renders the object by toString shows the display name.
   */
  @Override
  public String toString() {
    return getDisplayName();
  }

  /**
   * Parses the major version only: "17.4.33103.184" gives 17, not legacy, while "16.11.5" gives
   * 16, legacy.
   */
  public boolean isLegacyVersion() {
    return TextUtils.parseInt(getInstallationVersion().split("\\.")[0], 0) < 17;
  }
}

/*
 * A plain holder for four runtime executable paths: 32-bit and 64-bit Java, and 32-bit and 64-bit
 * .NET. Each path is stored under a short JSON key and starts as an empty string, so it is never
 * null. The accessors read and write the fields directly, with no checks.
 */
package com.alvero.remote.host;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;

public class RuntimePaths {
  /**
   * The JSON key differs from the field name. Renaming the field keeps stored data readable, but
   * changing the annotation does not.
   */
  @SerializedName("java32")
  @NotNull
  String java32Path = "";

  @SerializedName("java64")
  @NotNull
  String java64Path = "";

  @SerializedName("dotnet32")
  @NotNull
  String dotnet32Path = "";

  @SerializedName("dotnet64")
  @NotNull
  String dotnet64Path = "";

  public @NotNull String getJava32Path() {
    return java32Path;
  }

  public void setJava32Path(@NotNull String java32Path) {
    this.java32Path = java32Path;
  }

  public @NotNull String getJava64Path() {
    return java64Path;
  }

  public void setJava64Path(@NotNull String java64Path) {
    this.java64Path = java64Path;
  }

  public @NotNull String getDotnet32Path() {
    return dotnet32Path;
  }

  public void setDotnet32Path(@NotNull String dotnet32Path) {
    this.dotnet32Path = dotnet32Path;
  }

  public @NotNull String getDotnet64Path() {
    return dotnet64Path;
  }

  public void setDotnet64Path(@NotNull String dotnet64Path) {
    this.dotnet64Path = dotnet64Path;
  }
}

/*
 * Repository description shared by the sharing service and the local meta file, holding an
 * identifier, a name, an optional CI job URL and optional retention settings.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;

public class RepositoryInfo implements ApiMessage {

  private @SerializedName("guid") final @NotNull String guid;
  /**
   * alternate lets Gson read JSON that uses displayName instead of name; writing always uses name.
   */
  @SerializedName(value = "name", alternate = "displayName") private final @NotNull String name;
  public @SerializedName("ciJobUrl") final @Nullable2 String ciJobUrl;
  private @SerializedName("retention") final @Nullable2 Retention retention;


  public RepositoryInfo() {
    this("", "");
  }

  public RepositoryInfo(@NotNull String guid) {
    this(guid, "");
  }

  public RepositoryInfo(@NotNull String guid, @NotNull String name) {
    this(guid, name, null, null);
  }

  public RepositoryInfo(@NotNull String guid,
                        @NotNull String name,
                        @Nullable2 String ciJobUrl,
                        @Nullable2 Retention retention) {
    this.guid = guid;
    this.name = name;
    this.ciJobUrl = ciJobUrl;
    this.retention = retention;
  }

  public @NotNull String getGuid() {
    // Guards against a null guid despite the constructors, since deserialization can set fields
    // directly.
    if (guid == null) {
      throw new AssertionError("guid is null");
    }
    return guid;
  }

  public @NotNull String getDisplayName() {
    // Falls back to the guid when the name is empty, so name "" with guid "abc" displays "abc".
    return !name.isEmpty() ? name : getGuid();
  }

  public @NotNull String getName() {
    return name;
  }

  public @Nullable2 Retention getRetention() {
    return retention;
  }
}

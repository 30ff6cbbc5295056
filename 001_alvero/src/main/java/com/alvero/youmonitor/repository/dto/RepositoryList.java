/*
 * Server reply to listRepositories, wrapping the RepositoryInfo entries; the list is null when the
 * JSON lacks the repositories field.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;

import java.util.ArrayList;

public class RepositoryList implements ApiMessage {

  public @SerializedName("repositories") final @Nullable2 ArrayList<RepositoryInfo> repositories;

  public RepositoryList(@NotNull ArrayList<RepositoryInfo> repositories) {
    this.repositories = repositories;
  }

}

package com.alvero.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvero.annotations.NotNull;

/**
 * The Gson setup shared by the program's JSON files and messages.
 */
public final class JsonCodec {
  public static final @NotNull Gson GSON = createBuilder().create();

  public static @NotNull GsonBuilder createBuilder() {
    return new GsonBuilder();
  }
}

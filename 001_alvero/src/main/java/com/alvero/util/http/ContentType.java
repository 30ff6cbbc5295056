/*
 * Pairs each body kind with the MIME text sent in a Content-Type header.
 */
package com.alvero.util.http;

import com.alvero.annotations.NotNull;

/**
 * MIME types of HTTP bodies.
 */
public enum ContentType {
  APPLICATION_JSON("application/json");

  public final @NotNull String mimeType;

  ContentType(@NotNull String mimeType) {
    this.mimeType = mimeType;
  }
}

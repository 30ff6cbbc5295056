/*
 * Builds HttpExchange objects for paths under a fixed base URI.
 */
package com.alvero.youmonitor.service.client;

import com.alvero.annotations.NotNull;
import com.alvero.util.http.HttpExchange;
import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URI;

/**
 * The base address of a sharing service; request paths are appended to it.
 */
public class Connector {
  private final @NotNull URI uri;

  public Connector(@NotNull URI uri) {
    this.uri = uri;
  }

  public @NotNull URI getUri() {
    return uri;
  }

  /**
   * MalformedURLException, and an IllegalArgumentException from URI.create, reach callers
   * unchecked.
   */
  @SneakyThrows(MalformedURLException.class)
  public @NotNull HttpExchange createExchange(@NotNull String relativePath) {
    String base = uri.toString();
    // One trailing slash is dropped so a path starting with "/" does not double it: a base ending
    // "/api/" plus "/x" ends "/api/x".
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return new HttpExchange(URI.create(base + relativePath).toURL());
  }
}

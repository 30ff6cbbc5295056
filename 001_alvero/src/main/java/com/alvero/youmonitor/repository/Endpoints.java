/*
 * Relative paths of the service's v1 endpoints, passed to the connector when building each
 * request.
 */
package com.alvero.youmonitor.repository;

public final class Endpoints {

  public static final String PING_PATH = "/v1/ping";
  public static final String INFO_PATH = "/v1/info";
  public static final String REPOSITORIES_PATH = "/v1/repositories";
  public static final String SYNC_PATH = "/v1/sync";

}

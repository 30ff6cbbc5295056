package com.alvero.method;

/**
 * Words that event table names of a protocol contain.
 */
public final class ProtocolNames {
  public static final String DATABASE = "database";

  private ProtocolNames() {
  }
}

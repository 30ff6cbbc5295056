/*
 * Describes a host with a port spec that is either one port or an inclusive range, plus an
 * optional display name; getPorts parses the spec into every port it covers, and getAddresses
 * pairs each of those ports with the host. Fields carry Gson names for serialization.
 */
package com.alvero.remote;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;

/**
 * A host with a port or a port range such as "10001-10010".
 */
public class Endpoint {
  @SerializedName("host")
  @NotNull
  private final String host;

  @SerializedName("ports")
  @NotNull
  private final String ports;

  @SerializedName("name")
  @NotNull
  private final String name;

  public Endpoint(@NotNull String host, @NotNull String ports) {
    this(host, ports, "");
  }

  public Endpoint(@NotNull String host, @NotNull String ports, @NotNull String name) {
    this.host = host;
    this.ports = ports;
    this.name = name;
  }

  public int @NotNull [] getPorts() {
    // Without a dash the whole text is one port: "8080" gives [8080]; "10001-10003" splits at the
    // dash and gives [10001, 10002, 10003].
    int dash = ports.indexOf('-');
    int first = Integer.parseInt(ports.substring(0, dash < 0 ? ports.length() : dash).trim());
    int last = dash < 0 ? first : Integer.parseInt(ports.substring(dash + 1).trim());
    // A reversed range such as "10-5" gives an empty array instead of a negative size.
    int[] result = new int[Math.max(0, last - first + 1)];
    for (int i = 0; i < result.length; i++) {
      result[i] = first + i;
    }
    return result;
  }

  public Address @NotNull [] getAddresses() {
    int[] ports = getPorts();
    Address[] addresses = new Address[ports.length];
    for (int i = 0; i < ports.length; i++) {
      addresses[i] = new Address(host, ports[i]);
    }
    return addresses;
  }

  /**
   * The endpoint's own name, or its host when it has none.
   */
  public @NotNull String getDefaultName() {
    return !name.isEmpty() ? name : host;
  }

  public static final class Address {
    @NotNull
    public final String host;
    public final int port;

    public Address(@NotNull String host, int port) {
      this.host = host;
      this.port = port;
    }

    @Override
    public String toString() {
      return host + ":" + port;
    }
  }
}

/*
 * An Endpoint with one host and one port. The port goes to the parent as a decimal string with an
 * empty third argument, and both getters require that exactly one port or address was parsed back.
 */
package com.alvero.remote;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;

public class PortEndpoint extends Endpoint {
  public PortEndpoint(@NotNull String host, int port) {
    super(host, Integer.toString(port), "");
  }

  public int getPort() {
    int[] ports = getPorts();
    if (ports.length != 1) {
      Assertions.fail();
    }
    return ports[0];
  }

  public @NotNull Address getAddress() {
    Address[] addresses = getAddresses();
    if (addresses.length != 1) {
      Assertions.fail();
    }
    return addresses[0];
  }
}

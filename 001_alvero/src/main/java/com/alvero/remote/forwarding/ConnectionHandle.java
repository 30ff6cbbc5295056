package com.alvero.remote.forwarding;

import com.alvero.annotations.NotNull;
import com.alvero.client.transport.errors.AbortedException;
import com.alvero.protocol.generated.AgentRequest;
import com.alvero.protocol.generated.AgentResponse;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The TCP connections to the agent ports of one host. A request takes an idle connection to its
 * port, or opens one, and gives it back once answered, so that a progress request can run beside a
 * long one. Releasing a port closes its connections, and later requests to it are aborted.
 */
public final class ConnectionHandle {
  private static final int CONNECT_TIMEOUT_MS = 5000;

  @NotNull private final String host;
  @NotNull private final HashMap<Integer, ArrayDeque<Socket>> idle = new HashMap<>();
  @NotNull private final HashSet<Integer> released = new HashSet<>();

  public ConnectionHandle(@NotNull String host) {
    this.host = host;
  }

  /**
   * Sends the request and waits for the answer. Throws IOException when the agent cannot be
   * reached or the connection breaks, AbortedException when the port was released.
   */
  @NotNull
  public AgentResponse send(int port, @NotNull AgentRequest request) throws IOException {
    Socket socket = take(port);
    try {
      request.writeDelimitedTo(socket.getOutputStream());
      socket.getOutputStream().flush();
      AgentResponse response = AgentResponse.parseDelimitedFrom(socket.getInputStream());
      if (response == null) {
        throw new EOFException("The profiler agent closed the connection");
      }
      giveBack(port, socket);
      return response;
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  @NotNull
  private Socket take(int port) throws IOException {
    synchronized (this) {
      if (released.contains(port)) {
        throw new AbortedException("The connection to port " + port + " is closed");
      }
      ArrayDeque<Socket> sockets = idle.get(port);
      if (sockets != null && !sockets.isEmpty()) {
        return sockets.pop();
      }
    }
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    return socket;
  }

  private void giveBack(int port, @NotNull Socket socket) throws IOException {
    synchronized (this) {
      if (!released.contains(port)) {
        idle.computeIfAbsent(port, p -> new ArrayDeque<>()).push(socket);
        return;
      }
    }
    socket.close();
  }

  public void releasePort(int port) {
    ArrayDeque<Socket> sockets;
    synchronized (this) {
      released.add(port);
      sockets = idle.remove(port);
    }
    if (sockets != null) {
      for (Socket socket : sockets) {
        try {
          socket.close();
        } catch (IOException ignored) {
          // nothing more to release
        }
      }
    }
  }
}

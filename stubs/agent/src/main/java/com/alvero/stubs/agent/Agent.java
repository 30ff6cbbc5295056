/*
 * Stand-in for the profiling agent that runs inside the profiled JVM: loaded with
 * -javaagent:<agent jar>[=options] at start or by the attach API later, it serves the agent
 * protocol of alvero.proto (AgentRequest/AgentResponse) on a TCP port with the JDK's own means
 * (see Profiler). Options, comma-separated: port=N (else the first free port of 10001-10010),
 * listen=all (accept connections from other hosts; else from this one only), dir=<snapshot folder>
 * (else ~/Snapshots), sampling (CPU sampling from the start).
 */
package com.alvero.stubs.agent;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.probes.JVM;
import com.alvero.protocol.generated.AgentRequest;
import com.alvero.protocol.generated.AgentResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public final class Agent {
  static final int FIRST_PORT = 10001;
  static final int LAST_PORT = 10010;

  @Nullable private static ServerSocket server;

  private Agent() {
  }

  public static void premain(@Nullable String options, @NotNull Instrumentation instrumentation) throws IOException {
    start(options);
  }

  public static void agentmain(@Nullable String options, @NotNull Instrumentation instrumentation) throws IOException {
    start(options);
  }

  private static synchronized void start(@Nullable String options) throws IOException {
    if (server != null) {
      return;
    }
    HashMap<String, String> values = new HashMap<>();
    for (String option : (options == null ? "" : options).split(",")) {
      int eq = option.indexOf('=');
      if (!option.isBlank()) {
        values.put(eq < 0 ? option.trim() : option.substring(0, eq).trim(), eq < 0 ? "" : option.substring(eq + 1).trim());
      }
    }
    InetAddress address = "all".equals(values.get("listen")) ? null : InetAddress.getLoopbackAddress();
    server = bind(address, values.get("port"));
    String dir = values.get("dir");
    Profiler profiler = new Profiler(dir != null ? new File(dir) : new File(System.getProperty("user.home"), "Snapshots"),
        values.containsKey("sampling"));
    System.err.println("[AlveRo] agent listening on port " + server.getLocalPort());
    daemon("AlveRo agent server", () -> serve(server, profiler)).start();
  }

  @NotNull
  private static ServerSocket bind(@Nullable InetAddress address, @Nullable String port) throws IOException {
    if (port != null) {
      return new ServerSocket(Integer.parseInt(port), 50, address);
    }
    for (int p = FIRST_PORT; p <= LAST_PORT; p++) {
      ServerSocket socket = new ServerSocket();
      try {
        socket.bind(new InetSocketAddress(address, p));
        return socket;
      } catch (IOException e) {
        socket.close();
      }
    }
    throw new IOException("No free port in " + FIRST_PORT + "-" + LAST_PORT);
  }

  private static void serve(@NotNull ServerSocket server, @NotNull Profiler profiler) {
    while (JVM.isLivePhase()) {
      try {
        Socket socket = server.accept();
        daemon("AlveRo agent connection", () -> handle(socket, profiler)).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /**
   * Answers the requests of one client until it closes the connection.
   */
  private static void handle(@NotNull Socket socket, @NotNull Profiler profiler) {
    try (socket) {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      AgentRequest request;
      while ((request = AgentRequest.parseDelimitedFrom(in)) != null) {
        AgentResponse response;
        try {
          response = profiler.handle(request);
        } catch (Exception e) {
          response = profiler.failed(e);
        }
        response.writeDelimitedTo(out);
        out.flush();
      }
    } catch (IOException ignored) {
      // the client went away
    }
  }

  @NotNull
  private static Thread daemon(@NotNull String name, @NotNull Runnable runnable) {
    Thread thread = new Thread(runnable, name);
    thread.setDaemon(true);
    return thread;
  }
}

/*
 * Keeps two lists. The node list is serialized under "nodes". The session list is transient, so it
 * never reaches or comes back from JSON. close() closes each session, last added first, and then
 * empties that list; the nodes stay as they are.
 */
package com.alvero.remote;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.remote.ssh.Node;
import com.alvero.remote.ssh.Session;

import java.io.Closeable;
import java.util.ArrayList;

public class ConnectionSession implements Closeable {

  @NotNull
  private final transient ArrayList<Session> sessions = new ArrayList<>();

  @SerializedName("nodes")
  @NotNull
  private final ArrayList<Node> nodes = new ArrayList<>();

  @NotNull
  public ArrayList<Session> getTunnels() {
    return sessions;
  }

  public @NotNull ArrayList<Node> getNodes() {
    return nodes;
  }

  public synchronized void addNode(@NotNull Node node) {
    nodes.add(node);
  }

  @Override
  public synchronized void close() {
    // The loop walks backwards, so sessions shut down in the reverse order they were added.
    for (int i = sessions.size() - 1; i >= 0; --i) {
      sessions.get(i).close();
    }
    sessions.clear();
  }
}

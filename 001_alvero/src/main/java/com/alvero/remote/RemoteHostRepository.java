/*
 * Keeps the in-memory list of remote hosts and persists it as a JSON array. The constructor loads
 * the newest host file it can find and then registers the repository so the lifecycle can call
 * save(). add, remove and getHosts lock the instance, and hosts are matched by their runtime id.
 * The inner adapter stores each AuthParams as a one-key object whose key names the concrete type,
 * so the subtype can be restored on load.
 */
package com.alvero.remote;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.annotations.NotNull;
import com.alvero.lifecycle.Lifecycle;
import com.alvero.lifecycle.Persistable;
import com.alvero.remote.host.RemoteHost;
import com.alvero.remote.ssh.KeyAuthParams;
import com.alvero.remote.ssh.SshAgentAuthParams;
import com.alvero.util.FileUtils;
import com.alvero.util.json.JsonCodec;
import com.alvero.util.logging.Log;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public final class RemoteHostRepository implements Persistable {
  @NotNull
  private final File storageDir;

  @NotNull
  private ArrayList<RemoteHost> hosts = new ArrayList<>();

  @NotNull
  private final Gson gson;

  public RemoteHostRepository(@NotNull File storageDir, @NotNull Lifecycle persistenceRegistry) {
    this.storageDir = storageDir;
    // The adapter is registered for AuthParams and reads the outer gson field, which is assigned
    // here before load() first uses it.
    gson = JsonCodec.createBuilder().registerTypeAdapter(AuthParams.class, new AuthParamsAdapter()).create();
    load();
    // Registration comes after load(), so the list already holds the stored hosts by that point.
    persistenceRegistry.register(this);
  }

  private @NotNull File remoteHostsFile() {
    return new File(storageDir, "remote-hosts-20250111.json");
  }

  /**
   * Tries the current file name and then older names, newest first. If none exists, the oldest
   * name is used anyway. Any error while reading or parsing is only logged, which leaves the list
   * empty after construction.
   */
  private void load() {
    try {
      File file = remoteHostsFile();
      if (!file.exists()) {
        file = new File(storageDir, "remote-hosts-20231120.json");
      }
      if (!file.exists()) {
        file = new File(storageDir, "remote-hosts-20220530.json");
      }
      if (!file.exists()) {
        file = new File(storageDir, "remote-hosts.json");
      }
      String json = FileUtils.readText(file);
      RemoteHost[] remoteHosts = gson.fromJson(json, RemoteHost[].class);
      // Gson returns null for empty input or a JSON null. In that case the existing list is kept
      // and not replaced.
      if (remoteHosts != null) {
        hosts = new ArrayList<>();
        Collections.addAll(hosts, remoteHosts);
      }
    } catch (Throwable e) {
      Log.error(e);
    }
  }

  @Override
  @SneakyThrows(IOException.class)
  public void save() {
    // Saving always writes the current file name, so hosts loaded from an older file are written
    // back under the new name.
    File remoteHostsFile = remoteHostsFile();
    if (FileUtils.canWrite(remoteHostsFile)) {
      String json;
      // Only the serialization holds the lock. Disk I/O happens outside it, so other callers are
      // not blocked during the write.
      synchronized (this) {
        json = gson.toJson(hosts);
      }
      FileUtils.writeText(remoteHostsFile, json);
    }
  }

  public synchronized void add(@NotNull RemoteHost remoteHost) {
    // Any host with the same id is removed first, so re-adding a host replaces it and moves it to
    // the end rather than creating a duplicate.
    removeById(remoteHost.getId());
    hosts.add(remoteHost);
  }

  public synchronized RemoteHost @NotNull [] getHosts() {
    // Returns a fresh array, so callers can iterate it while the list changes.
    return hosts.toArray(new RemoteHost[0]);
  }

  public synchronized void remove(@NotNull RemoteHost remoteHost) {
    removeById(remoteHost.getId());
  }

  private synchronized void removeById(int id) {
    hosts.removeIf(remoteHost -> remoteHost.getId() == id);
  }

  /**
   * Wire format is, for example, {"key": {…KeyAuthParams fields…}}: one property whose name is the
   * type tag.
   */
  private class AuthParamsAdapter extends TypeAdapter<AuthParams> {

    private static final String PASS_TYPE = "pass";
    private static final String KEY_TYPE = "key";
    private static final String SSH_AGENT_TYPE = "ssh_agent";

    @Override
    public AuthParams read(JsonReader in) {
      try {
        AuthParams authParams;
        in.beginObject();
        String type = in.nextName();
        if (type.equals(PASS_TYPE)) {
          // Deserializing as the concrete class uses Gson's adapter for that class. Gson applies
          // this adapter only to AuthParams itself, so the call does not loop back here.
          authParams = gson.fromJson(in, PasswordAuthParams.class);
        } else if (type.equals(KEY_TYPE)) {
          authParams = gson.fromJson(in, KeyAuthParams.class);
        } else if (type.equals(SSH_AGENT_TYPE)) {
          authParams = gson.fromJson(in, SshAgentAuthParams.class);
        } else {
          // An unknown tag fails the whole read, and load() then logs the error.
          throw new RuntimeException("unknown auth params type: " + type);
        }
        in.endObject();
        return authParams;
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

    @Override
    public void write(JsonWriter out, AuthParams authParams) {
      try {
        out.beginObject();
        if (authParams instanceof PasswordAuthParams) {
          out.name(PASS_TYPE);
          gson.toJson(authParams, PasswordAuthParams.class, out);
        } else if (authParams instanceof KeyAuthParams) {
          out.name(KEY_TYPE);
          gson.toJson(authParams, KeyAuthParams.class, out);
        } else if (authParams instanceof SshAgentAuthParams) {
          out.name(SSH_AGENT_TYPE);
          gson.toJson(authParams, SshAgentAuthParams.class, out);
        } else {
          // Writing fails the same way for any AuthParams subtype not listed above.
          throw new RuntimeException("unknown auth params type: " + authParams.getClass());
        }
        out.endObject();
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}

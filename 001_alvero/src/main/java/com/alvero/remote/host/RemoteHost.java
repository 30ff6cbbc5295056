/*
 * Settings for one remote host as stored in JSON. These cover a display name, a direct-agent
 * endpoint, host-controller and broker settings, optional proxy and AWS tunnel settings, and an
 * optional ConnectionSession. The access mode is not a stored field. It is derived from the
 * useBroker and useController flags and from whether awsTunnel is set, and setAccessMode rewrites
 * all three together so they stay consistent. Each instance also gets a runtime id that the
 * repository uses as its key.
 */
package com.alvero.remote.host;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.proxy.ProxySettings;
import com.alvero.remote.AccessMode;
import com.alvero.remote.AwsTunnel;
import com.alvero.remote.ConnectionSession;
import com.alvero.remote.Endpoint;
import com.alvero.remote.PasswordAuthParams;
import com.alvero.remote.PortEndpoint;
import com.alvero.util.CollectionUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * All the params for the live host: host name + controller parameters etc
 */
public class RemoteHost {
  /**
   * Shared across all instances. incrementAndGet gives ids 1, 2, 3… in creation order, and it is
   * safe to call from several threads.
   */
  private static final AtomicInteger ID_COUNTER = new AtomicInteger();

  @SerializedName("name")
  @NotNull
  private String name = "";

  @SerializedName("directAgent")
  @NotNull
  private Endpoint directAgent = new Endpoint("", "10001-10010");

  @SerializedName("hostController")
  @NotNull
  private final HostController hostController = new HostController(new RuntimePaths(),
                                                                   new PortEndpoint("", 22),
                                                                   new PasswordAuthParams("", CollectionUtils.EMPTY_CHAR_ARRAY));

  @SerializedName("useController")
  private boolean useController = false;

  @SerializedName("useBroker")
  private boolean useBroker = false;

  @SerializedName("brokerOptions")
  @NotNull
  private final BrokerOptions brokerOptions = new BrokerOptions(new PortEndpoint("", 80), "", "");

  @SerializedName("proxySettings")
  private @Nullable ProxySettings proxySettings = null;

  @SerializedName("awsTunnel")
  private @Nullable AwsTunnel awsTunnel = null;

  @SerializedName("tunnel")
  private @Nullable ConnectionSession tunnel = null;

  @SerializedName("useTunnel")
  private boolean useTunnel = true;

  @SerializedName("expanded")
  public boolean expanded;

  // This ID is a more 'reliable' identifier for stored data than a simple list index.
  // The repository uses it to add and remove hosts; it is not serialized.
  private transient int id;

  // Handy constructor for GSON
  public RemoteHost() {
    // Gson calls this no-arg constructor when loading, so every host read from disk gets a new id.
    // Ids are therefore unique only within one process run.
    id = ID_COUNTER.incrementAndGet();
  }

  public @NotNull String getName() {
    // An empty name falls back to the direct agent's default name.
    return !this.name.isEmpty() ? this.name : directAgent.getDefaultName();
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  public @NotNull Endpoint getDirectAgent() {
    return directAgent;
  }

  public void setDirectAgent(@NotNull Endpoint directAgent) {
    this.directAgent = directAgent;
  }

  public @NotNull HostController getHostController() {
    return hostController;
  }

  /**
   * Checks run in a fixed priority: broker, then AWS tunnel, then controller, then direct. For
   * example, useBroker=false, awsTunnel set and useController=true gives AWS_TUNNEL.
   */
  public @NotNull AccessMode getAccessMode() {
    return useBroker
           ? AccessMode.CONNECTION_BROKER
           : awsTunnel != null
             ? AccessMode.AWS_TUNNEL
             : useController
               ? AccessMode.SSH_ACCESS
               : AccessMode.DIRECT_CONNECT;
  }

  /**
   * Each case sets all three inputs of getAccessMode, so calling getAccessMode right after this
   * returns the same mode.
   */
  public void setAccessMode(@NotNull AccessMode accessMode) {
    switch (accessMode) {
      case DIRECT_CONNECT -> {
        useBroker = false;
        useController = false;
        awsTunnel = null;
        return;
      }
      case SSH_ACCESS -> {
        useBroker = false;
        useController = true;
        awsTunnel = null;
        return;
      }
      case AWS_TUNNEL -> {
        useBroker = false;
        // useController is also true here. It has no effect while awsTunnel is non-null, because
        // getAccessMode checks the tunnel first.
        useController = true;
        // keep existing tunnel or create an empty one
        awsTunnel = awsTunnel != null ? awsTunnel : new AwsTunnel();
        return;
      }
      case CONNECTION_BROKER -> {
        useBroker = true;
        useController = true;
        awsTunnel = null;
        return;
      }
    }
  }

  public @NotNull BrokerOptions getBrokerOptions() {
    return brokerOptions;
  }

  public @Nullable ProxySettings getProxySettings() {
    return proxySettings;
  }

  public void setProxySettings(@Nullable ProxySettings proxySettings) {
    this.proxySettings = proxySettings;
  }

  public @Nullable AwsTunnel getAwsTunnel() {
    return awsTunnel;
  }

  public @Nullable ConnectionSession getTunnel() {
    return tunnel;
  }

  public void setTunnel(@Nullable ConnectionSession tunnel) {
    this.tunnel = tunnel;
  }

  public boolean isUseTunnel() {
    return useTunnel;
  }

  public void setUseTunnel(boolean useTunnel) {
    this.useTunnel = useTunnel;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }
}

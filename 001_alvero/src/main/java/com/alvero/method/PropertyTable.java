/*
 * Keeps the profiled JVM's description as one protobuf message, which setProto replaces whole, and
 * reads values from it. Getters for system properties rebuild a key-to-value map from the
 * message's property list on each call and look the key up there. The other getters read message
 * fields and give null for empty strings. Reading and replacing the message lock the table.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.protocol.generated.PropertyProto;
import com.alvero.protocol.generated.PropertyTableProto;
import com.alvero.ui.format.CountFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The profiled JVM's description: its system properties and what the agent or recording adds.
 */
public final class PropertyTable {
  /**
   * Until a recording or agent tells them, the PID and the processor count are not known (-1).
   */
  @NotNull private PropertyTableProto proto = PropertyTableProto.newBuilder().setPid(-1).setCpuCount(-1).build();

  public synchronized void setProto(@NotNull PropertyTableProto proto) {
    this.proto = proto;
  }

  @NotNull
  public synchronized PropertyTableProto getProto() {
    return proto;
  }

  /**
   * The system properties in recorded order.
   */
  @NotNull
  public Map<String, String> getSystemProperties() {
    LinkedHashMap<String, String> result = new LinkedHashMap<>();
    // A key that repeats takes the later value but keeps its first position, as LinkedHashMap
    // keeps insertion order when a key is put again.
    for (PropertyProto p : getProto().getPropertyList()) {
      result.put(p.getKey(), p.getValue());
    }
    return result;
  }

  /**
   * Null when the property was not recorded.
   */
  @Nullable
  public String getProperty(@NotNull String key) {
    // Each lookup builds the whole map again, a pass over every recorded property.
    return getSystemProperties().get(key);
  }

  @NotNull
  public String getJvmDescription() {
    String name = getProperty("java.vm.name");
    if (name == null) {
      // With no VM name, the result is whatever CountFormat.orNotAvailable gives for null, and the
      // version is not looked at.
      return CountFormat.orNotAvailable(null);
    }
    String version = getProperty("java.vm.version");
    // Name N with version V gives "N (build V)"; a name without a version is returned alone.
    return version == null ? name : name + " (build " + version + ")";
  }

  @Nullable
  public String getCommandLine() {
    return getProperty("sun.java.command");
  }

  @Nullable
  public String getWorkingDirectory() {
    return getProperty("user.dir");
  }

  @Nullable
  public String getBootClassPath() {
    return getProperty("sun.boot.class.path");
  }

  @Nullable
  public String getOsName() {
    return getProperty("os.name");
  }

  @Nullable
  public String getOsVersion() {
    return getProperty("os.version");
  }

  @Nullable
  public String getOsArch() {
    return getProperty("os.arch");
  }

  @Nullable
  public String getEnvironment() {
    // A string field that was never set reads as empty, so an unset field and an empty recorded
    // value both come back as null.
    return emptyToNull(getProto().getEnvironment());
  }

  @Nullable
  public String getVmOptions() {
    return emptyToNull(getProto().getVmOptions());
  }

  @Nullable
  public String getGcName() {
    return emptyToNull(getProto().getGcName());
  }

  @Nullable
  public String getLogFilePath() {
    return emptyToNull(getProto().getLogFilePath());
  }

  @Nullable
  public String getOsDescription() {
    return emptyToNull(getProto().getOsDescription());
  }

  public int getCpuCount() {
    // Stays -1 while the message built at construction is in place; after setProto it is whatever
    // the new message holds.
    return getProto().getCpuCount();
  }

  @Nullable
  private static String emptyToNull(@NotNull String s) {
    return s.isEmpty() ? null : s;
  }
}

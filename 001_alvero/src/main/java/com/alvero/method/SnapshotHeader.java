/*
 * Works out a snapshot file's format and holds its header metadata as a SnapshotHeaderProto paired
 * with a SnapshotFormat. open returns a SnapshotCache hit, otherwise it reads the file's leading
 * bytes and recognizes HPROF, portable heap dump or JFR content. Other constructors build a header
 * from an existing proto, from a key/value property map, or from a format alone. Flag, version and
 * icon queries all read the proto, and validate checks the version only for the HPROF_ALVERO
 * format.
 */
package com.alvero.method;

import com.alvero.ae.ah.c.DecoratedIcon;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.method.allocation.reference.PortableHeapDetector;
import com.alvero.method.allocation.reference.SnapshotCache;
import com.alvero.help.IconRegistry;
import com.alvero.help.SpacerIcon;
import com.alvero.method.jfr.JfrDetector;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.util.FileUtils;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.Icon;

public final class SnapshotHeader {

  // =================================== COMPATIBILITY ===================================
  public static final int LATEST_VERSION = 95;

  /**
   * Accepts versions 85 through 95 except 91.
   */
  private static boolean isCompatibleVersion(int version) {
    return version == 85
        || version == LATEST_VERSION
        || version == 94
        || version == 93
        || version == 92
        || version == 90
        || version == 89
        || version == 88
        || version == 87
        || version == 86;
  }

  /**
   * A cached header is returned without touching the file. Otherwise an IOException from reading
   * becomes a SnapshotException carrying the absolute path, and unrecognized content also throws
   * SnapshotException.
   */
  public static @NotNull SnapshotHeader open(@NotNull File file) {
    SnapshotHeader header = SnapshotCache.get(file);
    if (header != null) {
      return header;
    }

    try (final SnapshotReader reader = new SnapshotReader(file, 1024, 0L)) {
      header = new SnapshotHeader(reader);
    } catch (IOException e) {
      throw new SnapshotException("Cannot read the snapshot " + file.getAbsolutePath(), e);
    }
    return header;
  }

  // =================================== INSTANCE ===================================
  public final @NotNull SnapshotFormat format;
  public final @NotNull SnapshotHeaderProto header;

  /**
   * Only TYPE_JAVA protos are accepted, and they are always treated as the HPROF_ALVERO format.
   */
  public SnapshotHeader(@NotNull SnapshotHeaderProto header) {
    if (header.getType() != SnapshotHeaderProto.Type.TYPE_JAVA) {
      throw new SnapshotException("Not a AlveRo Java Profiler snapshot");
    }
    format = SnapshotFormat.HPROF_ALVERO;
    this.header = header;
  }

  /**
   * Required keys are header (which must contain "Java"), snapshot_version, created_by_version, a
   * guid or session id, a name, snapshot_flags, sizeof_pointer and oid_count. A missing required
   * key fails with a runtime exception rather than a SnapshotException. Optional keys are simply
   * left unset.
   */
  public SnapshotHeader(@NotNull HashMap<String, String> propertyMap) {
    format = SnapshotFormat.HPROF_ALVERO;
    if (!propertyMap.get("header").contains("Java")) {
      throw new SnapshotException("Not a AlveRo Java Profiler snapshot");
    }
    final SnapshotHeaderProto.Builder result = SnapshotHeaderProto.newBuilder();

    result.setSnapshotVersion(Integer.parseInt(propertyMap.get("snapshot_version")));

    // For example, "Created by X" is stored as "X", and a value without that prefix is kept as it
    // is.
    result.setCreatedByVersion(
        TextUtils.removePrefix(Objects.requireNonNull(propertyMap.get("created_by_version")), "Created by "));

    String version = propertyMap.get("agent_version");
    if (version != null) {
      result.setAgentVersion(version);
    }

    String platform = propertyMap.get("platform");
    if (platform != null) {
      result.setPlatform(platform);
    }

    // session_guid is preferred over session_id, and the chosen value also becomes the session
    // search id when session_search_id is absent.
    String guid = propertyMap.get("session_guid");
    if (guid == null) {
      guid = Objects.requireNonNull(propertyMap.get("session_id"));
    }
    result.setGuid(guid);
    result.setSessionSearchId(TextUtils.orDefault(propertyMap.get("session_search_id"), guid));

    String name = propertyMap.get("app_name");
    if (name == null) {
      name = Objects.requireNonNull(propertyMap.get("session_name"));
    }
    result.setAppName(name);

    String creationTime = propertyMap.get("creation_time_ms");
    if (creationTime != null) {
      result.setCreationTimeMs(Long.parseLong(creationTime));
    }

    // The two size fields are trimmed before parsing, but snapshot_flags is not, so surrounding
    // whitespace there fails the parse.
    result.setSnapshotFlags(Long.parseLong(propertyMap.get("snapshot_flags")));
    result.setSizeofPointer(Integer.parseInt(propertyMap.get("sizeof_pointer").trim()));
    result.setOidCount(Integer.parseInt(propertyMap.get("oid_count").trim()));

    String annotation = propertyMap.get("annotation");
    if (annotation != null) {
      result.setAnnotation(SnapshotFiles.unescapeHeaderValue(annotation));
    }

    this.header = result.build();
  }

  /**
   * Recognizes a file only from its leading bytes: vanilla HPROF, portable heap dump or JFR.
   * Anything else throws SnapshotException, and no snapshot version is set on the resulting proto.
   */
  private SnapshotHeader(SnapshotReader reader) {
    final StringBuilder sb = new StringBuilder();
    byte[] bytes = new byte[64];
    int length = 0;
    while (true) {
      final int c = reader.read();
      // The end-of-header byte stops the read only when the first byte is not 'J'. Text starting
      // with 'J' is therefore always read to the full 64 bytes, which the HPROF record probe below
      // depends on.
      if (length > 0 && bytes[0] != 'J' && c == SnapshotCache.END_OF_HEADER) {
        break;
      }
      sb.append((char) c);
      bytes[length++] = (byte) c;
      if (sb.length() == bytes.length) {
        break;
      }
    }
    int offset = 31; // start of the first record
    SnapshotHeaderProto.Builder builder = SnapshotHeaderProto.newBuilder();

    String headerString = sb.toString();
    // The probe reads the byte at offset 31 and requires it to equal 0x0E. It then skips one int
    // and requires the next to equal 0x06. Bit 0x2 of the int after that sets hprofProfiler. A
    // short read just leaves it false.
    if (headerString.startsWith("JAVA PROFILE")) {
      format = SnapshotFormat.HPROF_VANILLA;
      boolean hprofProfiler = false;
      // look at the first record for the profiler flag
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, length - offset))) {
        int tag = in.readByte();
        if (tag == 0x0E) {
          in.readInt();
          if (in.readInt() == 0x06) {
            hprofProfiler = (in.readInt() & 0x2) != 0;
          }
        }
      } catch (IOException ignore) {
      }

      builder.setCreatedByVersion(hprofProfiler ? "built-in JVM profiler HPROF" : "built-in JVM dumper (HPROF format snapshot)");
      // Only non-profiler HPROF gets flag 1. For example, a plain HPROF dump gets flags 1, so
      // hasDumperFlag is true and isVanillaHprof is false, while the profiler variant keeps flags
      // 0 and isVanillaHprof is true.
      if (!hprofProfiler) {
        builder.setSnapshotFlags(1);
      }
    } else if (PortableHeapDetector.matches(headerString)) {
      format = SnapshotFormat.PHD;
      builder.setCreatedByVersion("Portable heap dump");
      builder.setSnapshotFlags(1);
    } else if (JfrDetector.matches(headerString)) {
      format = SnapshotFormat.JFR;
      builder.setCreatedByVersion("Java Flight Recorder (JFR)");
    } else {
      throw new SnapshotException("Not a AlveRo Java Profiler snapshot");
    }

    header = builder.build();
  }

  public SnapshotHeader(@NotNull SnapshotFormat format) {
    this.format = format;
    // Mirrors the reader constructor: HPROF_VANILLA and PHD get dumper flag 1, while every other
    // format gets 0.
    final long flags = (format == SnapshotFormat.HPROF_VANILLA || format == SnapshotFormat.PHD) ? 1 : 0;

    header = SnapshotHeaderProto.newBuilder().setCreatedByVersion("n/a").setSnapshotFlags(flags).build();
  }

  public static SnapshotHeader forFormat(@NotNull SnapshotFormat format) {
    return new SnapshotHeader(format);
  }

  /**
   * Falls back to the file's last-modified time when the header carries no creation time.
   */
  public static long creationTimeOf(@NotNull File file, @NotNull SnapshotHeader header) {
    if (header.header.hasCreationTimeMs()) {
      return header.header.getCreationTimeMs();
    } else {
      return file.lastModified();
    }
  }

  public @NotNull String getCreatedByVersion() {
    return header.getCreatedByVersion();
  }

  // === VERSION ===
  public boolean hasDumperFlag() {
    // Bit 0x1 of the snapshot flags; it decides the memory icon and is set by default for HPROF
    // and PHD headers.
    return (getSnapshotFlags() & 0x1) != 0;
  }

  public boolean hasExtendedFlag() {
    return (getSnapshotFlags() & 0x2000) != 0;
  }

  boolean isVersion87OrLater() {
    final int version = getSnapshotVersion();
    return (version >= 87);
  }

  boolean isVersion88OrLater() {
    final int version = getSnapshotVersion();
    return (version >= 88);
  }

  public boolean isVersionBefore94() {
    final int version = getSnapshotVersion();
    return (version < 94);
  }

  public boolean isVersionBefore95() {
    final int version = getSnapshotVersion();
    return (version < 95);
  }

  public int getSnapshotVersion() {
    return header.getSnapshotVersion();
  }

  // === FORMAT ===
  public boolean isVanillaHprof() {
    // True only for HPROF headers without bit 0x1, which the reader path produces when the
    // profiler bit is found.
    return format == SnapshotFormat.HPROF_VANILLA && !hasDumperFlag();
  }

  // === MISC ===
  public long getSnapshotFlags() {
    return header.getSnapshotFlags();
  }

  public @Nullable String getPlatform() {
    return header.hasPlatform() ? header.getPlatform() : null;
  }

  public void validate() {
    // HPROF_VANILLA, PHD and JFR headers skip the check, so only HPROF_ALVERO headers can fail
    // here.
    if ((format == SnapshotFormat.HPROF_VANILLA) || (format == SnapshotFormat.PHD) || (format == SnapshotFormat.JFR)) {
      return;
    }
    if (!isCompatibleVersion(getSnapshotVersion())) {
      throw new SnapshotException(
          "The snapshot cannot be opened because\n"
        + "it was captured with incompatible profiler version.\n\n"
        + "Current version: AlveRo Java Profiler 2025.3-b144\n"
        + "Snapshot captured with: " + getCreatedByVersion() + "\n"
      );
    }
  }

  public @NotNull Icon getIcon(@NotNull IconRegistry icons) {
    // The dumper flag chooses the memory tab icon; otherwise the CPU tab icon is used.
    final DecoratedIcon result = hasDumperFlag() ? icons.memoryTabIcon : icons.cpuTabIcon;
    assert result != null;
    return result;
  }

  /**
   * Any failure, whether an unreadable file, an unknown format or an exception, falls through to
   * the empty spacer icon, so callers always get an icon.
   */
  public static @NotNull Icon iconOf(@NotNull File file, @NotNull IconRegistry icons) {
    if (FileUtils.isReadableFile(file)) {
      try {
        final Icon icon = SnapshotHeader.open(file).getIcon(icons);
        if (icon != null) {
          return icon;
        }
      } catch (Exception ignore) {
      }
    }

    final Icon result = SpacerIcon.EMPTY;
    assert result != null;
    return result;
  }
}

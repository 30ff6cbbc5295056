/*
 * Reads and caches the key=value header of the project's own snapshot files. get looks up the
 * absolute path in a concurrent map and reuses the cached entry only while the file's modification
 * time and length still match. Otherwise readProperties checks that the first bytes equal MAGIC,
 * collects bytes up to END_OF_HEADER, and splits the text into lines at the first '='. The
 * properties become a SnapshotHeader, and its entry replaces any older one for the path.
 */
package com.alvero.method.allocation.reference;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.SnapshotHeader;
import com.alvero.util.SnapshotException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The headers of the project's own snapshots, read once per file version. Such a snapshot starts
 * with a text header of "key=value" lines, the first key being "header", ended by byte 26; the
 * session's tables follow as length-delimited messages.
 */
public final class SnapshotCache {
  public static final String MAGIC = "header=";
  public static final int END_OF_HEADER = 26;
  /**
   * Cap on the collected header bytes; a file with no end marker within this size is treated as
   * not a snapshot instead of being read to its end.
   */
  private static final int MAX_HEADER_LENGTH = 64 * 1024;

  private static final Map<String, Entry> headers = new ConcurrentHashMap<>();

  private record Entry(long lastModified, long length, @NotNull SnapshotHeader header) {
  }

  private SnapshotCache() {
  }

  /**
   * Null when the file is not one of the project's own snapshots.
   */
  @Nullable
  public static SnapshotHeader get(@NotNull File file) {
    String path = file.getAbsolutePath();
    Entry entry = headers.get(path);
    if (entry != null && entry.lastModified == file.lastModified() && entry.length == file.length()) {
      return entry.header;
    }
    HashMap<String, String> properties = readProperties(file);
    if (properties == null) {
      return null;
    }
    SnapshotHeader header;
    try {
      header = new SnapshotHeader(properties);
    } catch (NullPointerException | NumberFormatException e) {
      throw new SnapshotException("Corrupted snapshot header in " + path, e);
    }
    headers.put(path, new Entry(file.lastModified(), file.length(), header));
    return header;
  }

  @Nullable
  private static HashMap<String, String> readProperties(@NotNull File file) {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    try (InputStream in = new FileInputStream(file)) {
      byte[] magic = in.readNBytes(MAGIC.length());
      // ISO-8859-1 maps each byte to one char, so this compares the raw bytes.
      if (!MAGIC.equals(new String(magic, StandardCharsets.ISO_8859_1))) {
        return null;
      }
      text.write(magic);
      // The magic is kept in the text, so the first parsed line is the header=... property.
      for (int c = in.read(); c != END_OF_HEADER; c = in.read()) {
        if (c < 0 || text.size() > MAX_HEADER_LENGTH) {
          return null;
        }
        text.write(c);
      }
    } catch (IOException e) {
      return null;
    }
    HashMap<String, String> result = new HashMap<>();
    for (String line : text.toString(StandardCharsets.UTF_8).split("\n")) {
      int eq = line.indexOf('=');
      // eq > 0 skips lines with no '=' and lines with an empty key; the value keeps any further
      // '=' signs.
      if (eq > 0) {
        result.put(line.substring(0, eq), line.substring(eq + 1));
      }
    }
    return result;
  }
}

/*
 * Checks whether a snapshot file can hold an annotation, and stores one by rewriting the file's
 * header. setAnnotation reads the header, writes a new header with the annotation to a temporary
 * file beside the original, copies everything after the old header's end marker, then moves the
 * temporary file over the original. escapeHeaderValue and unescapeHeaderValue turn a header value
 * into one-line form and back.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.method.allocation.reference.SnapshotCache;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.util.SnapshotException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The annotation a snapshot of the project's own format keeps in its text header.
 */
public final class SnapshotFiles {
  private SnapshotFiles() {
  }

  public static boolean canAnnotate(@NotNull File file) {
    // The format check and write permission must both pass; isOwnFormat counts any read failure as
    // another format.
    return isOwnFormat(file) && file.canWrite();
  }

  /**
   * Why {@link #canAnnotate} refuses the file.
   */
  @NotNull
  public static String annotationProblem(@NotNull File file) {
    return isOwnFormat(file)
        ? "Cannot annotate " + file.getName() + ": the file is read-only."
        : "Cannot annotate " + file.getName() + ": only snapshots of the profiler's own format hold an annotation.";
  }

  /**
   * Rewrites the file's header with the annotation; the data after the header stays as it is.
   */
  public static void setAnnotation(@NotNull File file, @NotNull String annotation) {
    SnapshotHeader header = SnapshotHeader.open(file);
    // A file of another format is refused before any file is created.
    if (header.format != SnapshotFormat.HPROF_ALVERO) {
      throw new SnapshotException("Only the profiler's own snapshots keep an annotation");
    }
    // Placed in the original's directory, so the move at the end renames within one directory.
    File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
    try {
      try (InputStream in = new FileInputStream(file); OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
        SnapshotFileWriter.writeHeader(out, header.header.toBuilder().setAnnotation(annotation).build());
        // Reads and drops the old header up to and including the END_OF_HEADER byte, so the copy
        // below starts right after it.
        for (int c = in.read(); c != SnapshotCache.END_OF_HEADER; c = in.read()) {
          // A file that ends before the marker is rejected, and the catch below deletes the partly
          // written copy.
          if (c < 0) {
            throw new SnapshotException("The snapshot " + file.getAbsolutePath() + " has no end of header");
          }
        }
        in.transferTo(out);
      }
      // Runs only after try-with-resources has closed both streams, so the buffered output is
      // flushed before the move.
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (SnapshotException e) {
      // On failure the temporary file goes and the original stays untouched, since the move is the
      // last step.
      temp.delete();
      throw e;
    } catch (IOException e) {
      temp.delete();
      throw new SnapshotException("Cannot annotate " + file.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  /**
   * A header value on one line: backslashes and line breaks escaped, byte 26 dropped.
   */
  @NotNull
  public static String escapeHeaderValue(@NotNull String value) {
    // Backslashes are doubled first, so the backslash added for each line break is not doubled
    // again; "a\b", a line break, "c" becomes "a\\b\nc" with literal backslashes.
    return value.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n").replace("\u001A", "");
  }

  @NotNull
  public static String unescapeHeaderValue(@NotNull String value) {
    StringBuilder result = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Only backslash-n turns back into a line break; a backslash before any other character
      // yields that character, and a lone trailing backslash is kept. A round trip gives back the
      // value less its carriage returns and byte 26.
      if (c == '\\' && i + 1 < value.length()) {
        char next = value.charAt(++i);
        result.append(next == 'n' ? '\n' : next);
      } else {
        result.append(c);
      }
    }
    return result.toString();
  }

  private static boolean isOwnFormat(@NotNull File file) {
    try {
      return SnapshotCache.get(file) != null;
    } catch (SnapshotException e) {
      return false;
    }
  }
}

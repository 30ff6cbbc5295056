package com.alvero.help.export;

import com.alvero.Constants;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

/**
 * Writes the text of every string object of a heap snapshot, one per line in object order; line
 * breaks and backslashes in a text are written as \n, \r and \\.
 */
public final class StringsExporter {
  private StringsExporter() {
  }

  public static void write(@NotNull HeapSnapshot snapshot, @NotNull File file) throws IOException {
    try (Writer writer = Files.newBufferedWriter(file.toPath(), TextUtils.UTF_8)) {
      for (int id = 1; id < snapshot.getObjectCount(); id++) {
        if (!snapshot.isString(id)) {
          continue;
        }
        String text = snapshot.readStringValue(id, true);
        if (text != null) {
          writer.write(text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
          writer.write(Constants.LINE_SEPARATOR);
        }
      }
    }
  }
}

package com.alvero.snapshot.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.SnapshotFormat;
import com.alvero.method.AppModel;
import com.alvero.method.SnapshotHeader;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.util.SnapshotException;

import java.io.File;

/**
 * Writes the CPU and event part of an opened snapshot to a new file of the project's own format,
 * beside the snapshot.
 */
public final class SnapshotExtractor {
  private static volatile boolean ready;

  private SnapshotExtractor() {
  }

  /**
   * Null when the file holds performance data to extract; otherwise why it does not.
   */
  @Nullable
  public static String checkExtractable(@Nullable String filePath) {
    if (filePath == null) {
      return "Only a snapshot file holds performance data to extract";
    }
    File file = new File(filePath);
    try {
      if (SnapshotHeader.open(file).format == SnapshotFormat.JFR) {
        return null;
      }
    } catch (SnapshotException e) {
      return e.getMessage();
    }
    return "Performance data can be extracted only from a JFR recording;\n" + file.getName() + " is not one";
  }

  /**
   * Returns the file written: the snapshot's name with "-performance", in its folder.
   */
  @NotNull
  public static File extract(@NotNull AppModel model) {
    ready = false;
    File source = model.getSnapshotFile();
    if (source == null) {
      throw new SnapshotException("Only a snapshot file holds performance data to extract");
    }
    String name = source.getName();
    int dot = name.lastIndexOf('.');
    String base = (dot > 0 ? name.substring(0, dot) : name) + "-performance";
    File target = new File(source.getAbsoluteFile().getParentFile(), base + SnapshotFileWriter.EXTENSION);
    for (int i = 2; target.exists(); i++) {
      target = new File(target.getParentFile(), base + "-" + i + SnapshotFileWriter.EXTENSION);
    }
    SnapshotHeaderProto header = SnapshotHeaderProto.newBuilder()
        .setAppName(base)
        .setCreationTimeMs(SnapshotHeader.creationTimeOf(source, model.getSnapshotHeader()))
        .setSizeofPointer(8)
        .build();
    File written = SnapshotFileWriter.write(model.getSession(), target.getPath(), header,
        model.getSession().getProperties().getProto().getPid());
    ready = true;
    return written;
  }

  /**
   * True once the last extraction has written its file.
   */
  public static boolean isReady() {
    return ready;
  }
}

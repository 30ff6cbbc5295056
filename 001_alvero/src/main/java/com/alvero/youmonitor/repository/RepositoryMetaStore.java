/*
 * Stores repository metadata as Gson JSON in a hidden subdirectory of a repository folder. Neither
 * method throws for I/O problems: reads give null and writes only log, so a null read means the
 * file is missing or unreadable.
 */
package com.alvero.youmonitor.repository;

import com.google.gson.Gson;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.probes.youmonitor.UidGenerator;
import com.alvero.util.FileUtils;
import com.alvero.util.logging.Log;
import com.alvero.youmonitor.repository.dto.RepositoryInfo;

import java.io.File;
import java.io.IOException;

public class RepositoryMetaStore {

  public static final @NotNull String META_FILE_NAME = "repository.json";
  public static final @NotNull String META_DIR_NAME = ".youmonitor";


  private static final @NotNull Gson GSON = new Gson();

  /**
   * Delegates to UidGenerator for a new random identifier.
   */
  public static @NotNull String newRandomId() {
    return UidGenerator.generateRandomString();
  }

  /**
   * Null when the file is absent (traced) or when reading or parsing fails; catching Throwable
   * swallows errors too, not just exceptions.
   */
  public static @Nullable2 RepositoryInfo readMeta(@NotNull File repositoryDir) {
    final File metaDir = new File(repositoryDir, META_DIR_NAME);
    final File metaFile = new File(metaDir, META_FILE_NAME);
    try {
      if (metaFile.exists()) {
        final String json = FileUtils.readText(metaFile);
        return GSON.fromJson(json, RepositoryInfo.class);
      }
      else {
        Log.trace("Repository meta does not exist; file=" + metaFile);
        return null;
      }
    }
    catch (Throwable e) {
      Log.error("Cannot read repository meta; file=" + metaFile, e);
      return null;
    }
  }

  public static void writeMeta(@NotNull File dir, @NotNull RepositoryInfo info) {
    try {
      final File metaDir = new File(dir, META_DIR_NAME);
      // The directory must exist before the file inside it is written; only IOException is caught,
      // so runtime errors from serialization still propagate.
      FileUtils.createDirectories(metaDir);
      final String json = GSON.toJson(info);
      FileUtils.writeText(new File(metaDir, META_FILE_NAME), json);
    }
    catch (IOException e) {
      Log.error("Cannot write RepositoryInfo; dir=" + dir.getAbsolutePath(), e);
    }
  }

}

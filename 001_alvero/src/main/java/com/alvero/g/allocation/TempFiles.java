/*
 * Finds the temporary directory and removes files left there by processes that no longer run. A
 * non-empty yk.tmp.dir property picks the directory, which is created and checked for writability.
 * Otherwise the platform temp directory from native code is used. Cleanup lists that directory and
 * checks each owner pid once through a cache.
 */
package com.alvero.g.allocation;

import com.alvero.Natives;
import com.alvero.annotations.NotNull;
import com.alvero.util.FileUtils;
import com.alvero.util.Properties;
import com.alvero.util.TextUtils;
import com.alvero.util.UiSettings;
import com.alvero.util.logging.Log;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;

public final class TempFiles {
  @NotNull
  public static String tempDirProperty() {
    return Properties.getString("yk.tmp.dir", "");
  }

  @NotNull
  @SneakyThrows
  public static File tempDir() {
    String path = tempDirProperty();
    if (!path.isEmpty()) {
      File file = new File(path);
      FileUtils.createDirectories(file);
      // A directory that still does not exist or cannot be written fails with the settings file
      // named in the message.
      if (!file.exists()) throw new IOException("Cannot create directory " + file + " specified with -Dyk.tmp.dir in " + UiSettings.uiIniFile);
      else if (!FileUtils.canWrite(file)) throw new IOException("Cannot write to directory " + file + " specified with -Dyk.tmp.dir in " + UiSettings.uiIniFile);
      else return new File(path);
    } else {
      return new File(Natives.getPlatformTempDir());
    }
  }

  public static void deleteOrphanedFiles() {
    File dir;
    try {
      dir = tempDir();
    } catch (Exception e) {
      Log.error(e);
      return;
    }
    File[] files = dir.listFiles();
    // listFiles returns null for a missing or unreadable directory, and that case is treated like
    // an empty one.
    if (files == null || files.length == 0) return;
    PidChecker pidChecker = new PidChecker();
    for (File file : files) {
      String name = file.getName();
      String prefix = "yjptmp";
      // file names carry the owning process id between the prefix and the first underscore
      if (name.startsWith(prefix)) {
        int i = name.indexOf('_');
        if (i != -1) {
          // "yjptmp1234_a" yields pid 1234; a segment that does not parse gives null and the file
          // is kept.
          Integer pid = TextUtils.parseInteger(name.substring(prefix.length(), i));
          if (pid != null && !pidChecker.isLivePid(pid)) {
            // The result of the delete is logged, and a failed delete does not stop the loop.
            Log.info("Deleting orphaned temp file " + file + " -> " + (file.delete() ? "done" : "FAILED"));
          }
        }
      }
    }
  }

  private static final class PidChecker {
    /**
     * Caches each pid's liveness so the native check runs once per pid during one cleanup pass.
     */
    private final a.a.ak<Boolean> pidCache = new a.a.ak<Boolean>();

    public boolean isLivePid(int pid) {
      Boolean res = pidCache.Q(pid);
      if (res != null) return res;
      res = Natives.isLivePid(pid);
      pidCache.d(pid, res);
      return res;
    }
  }
}

package com.alvero.g.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.help.ProgressMonitor;

import java.io.File;

/**
 * The files of the dominator computation for one snapshot: two scratch files in the temp directory
 * and the result, kept beside the snapshot so that opening it again reads the dominators back.
 */
public final class DominatorInput {
  @NotNull
  public final String vertexPath;
  @NotNull
  public final String edgePath;
  @NotNull
  public final String resultPath;

  public DominatorInput(@NotNull String snapshotPath) {
    File tempDir = TempFiles.tempDir();
    String prefix = "yjptmp" + ProcessHandle.current().pid() + "_" + new File(snapshotPath).getName();
    vertexPath = new File(tempDir, prefix + ".vertex").getPath();
    edgePath = new File(tempDir, prefix + ".edge").getPath();
    resultPath = sidecar(new File(snapshotPath)).getPath();
  }

  @NotNull
  public static File sidecar(@NotNull File snapshot) {
    return new File(snapshot.getPath() + ".dom");
  }

  public void reportProgress(int percent) {
    ProgressMonitor.instance().setProgress(percent);
  }

  public void dispose() {
    new File(vertexPath).delete();
    new File(edgePath).delete();
  }
}

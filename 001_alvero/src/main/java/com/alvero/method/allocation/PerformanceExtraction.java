package com.alvero.method.allocation;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ProgressTask;
import com.alvero.licensing.License;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.SnapshotHeader;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.snapshot.allocation.SnapshotExtractor;
import com.alvero.ui.FilterManager;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Extracts the performance part of a snapshot file into a new file, with the progress shown. The
 * extraction starts when the object is built; onExtracted then runs on the event thread.
 */
public abstract class PerformanceExtraction {
  @Nullable private File result;

  protected PerformanceExtraction(@NotNull FilterManager filterManager, @NotNull File file, @NotNull SnapshotHeader header,
                                  @Nullable License license) {
    String problem = SnapshotExtractor.checkExtractable(file.getPath());
    if (problem != null) {
      throw new SnapshotException(problem);
    }
    AtomicReference<File> extracted = new AtomicReference<>();
    new ProgressTask("Extracting Performance Snapshot...", 0, monitor -> {
      monitor.setIndeterminate(true);
      AppModel model = new AppModel(filterManager, file, new LoadWarnings(), SnapshotLoadOptions.defaults());
      try {
        extracted.set(SnapshotExtractor.extract(model));
      } finally {
        model.dispose();
      }
    });
    result = extracted.get();
    SwingUtilities.invokeLater(() -> onExtracted(extracted.get()));
  }

  /**
   * Runs on the event thread with the file written.
   */
  protected abstract void onExtracted(@NotNull File extracted);

  /**
   * Asks whether to open the extracted snapshot.
   */
  protected boolean shouldOpenResult() {
    return MessageDialogs.show("The performance snapshot is saved to\n" + FileUtils.getDisplayPath(result), "Extract Performance Snapshot",
        new String[]{"Open{O}", "Close"}, 0) == 0;
  }
}

/*
 * Extracts a performance snapshot from the snapshot open in the current tab and then loads it.
 * perform first asks SnapshotExtractor whether the file can be extracted and shows the returned
 * error if it cannot. Otherwise a progress task with indeterminate progress runs the extraction
 * and posts loading of the produced file to the event queue. update enables the action only for
 * tabs whose model reports isJfr.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.snapshot.allocation.SnapshotExtractor;
import com.alvero.help.ProgressTask;
import com.alvero.method.AppModel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;
import com.alvero.util.MessageDialogs;

import java.awt.EventQueue;
import java.io.File;

public final class ExtractSnapshotAction extends ActionItem {
  @NotNull
  private final AppResources session;

  public ExtractSnapshotAction(@NotNull AppResources session) {
    this.session = session;
    setTitle("Extract Performance Snapshot{a}");
    setDescription("Extract performance snapshot from selected memory snapshot");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    AppModel model = ContextQueries.findTabContext(context);
    // perform expects a tab model, because update only enables the action when it found one.
    if (model == null) Assertions.unreachable();

    String filePath = model.getFilePath();
    String checkError = SnapshotExtractor.checkExtractable(filePath);
    if (checkError != null) {
      MessageDialogs.showError(checkError);
      return;
    }

    new ProgressTask("Saving Performance Snapshot...", 0, monitor -> {
      monitor.setIndeterminate(true);
      File file = SnapshotExtractor.extract(model);
      // Loading is posted to the event queue and is skipped when isReady reports false after
      // extraction.
      EventQueue.invokeLater(() -> {
        if (SnapshotExtractor.isReady()) SnapshotLoader.load(session, file);
      });
    });
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    AppModel model = ContextQueries.findTabContext(context);
    setEnabled(model != null && model.isJfr());
  }
}

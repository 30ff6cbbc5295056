/*
 * Lets the user pick two opened snapshots, merges them in a progress task and registers the result
 * as a new model, which gives it a session tab in the main window. The candidates are the
 * registry's models that have a snapshot file; with fewer than two, a message is shown and nothing
 * else happens. After the merge an exceptions diff tab is added when either session has exception
 * records, and an invocation-count diff tab when the merge filled the count holder.
 */
package com.alvero.ae.snapshots;

import a.a.ab;
import com.alvero.ae.calltree.CallCountingPanel;
import com.alvero.ae.calltree.MeasureDelta;
import com.alvero.ae.calltree.ProfileMerger;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.PanelBuilder;
import com.alvero.help.ProgressTask;
import com.alvero.help.Scope;
import com.alvero.help.TypedComboBox;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.exceptions.ExceptionClassListFactory;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ResultHolder;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

/**
 * File > Compare Snapshots...: two opened snapshots merged into a new session. With call counting
 * the invocation counts of the two are compared method by method.
 */
public final class CompareSnapshotsAction extends ActionItem {
  @NotNull private final AppResources resources;

  public CompareSnapshotsAction(@NotNull AppResources resources) {
    this.resources = resources;
    setTitle("Compare Snapshots...{C}");
    setDescription("Merge two opened snapshots into a new session");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    // Models without a snapshot file are filtered out, which also keeps Choice.toString from
    // reading a null file.
    Choice[] choices = resources.getAgentRegistry().getAgents().stream()
        .filter(model -> model.getSnapshotFile() != null)
        .map(Choice::new)
        .toArray(Choice[]::new);
    if (choices.length < 2) {
      MessageDialogs.showAbout("Open two snapshots to compare them");
      return;
    }
    CompareDialog dialog = new CompareDialog(choices);
    // A canceled dialog returns before anything is merged.
    if (!dialog.showDialog("Compare Snapshots").isConfirmed()) {
      return;
    }
    AppModel oldModel = dialog.oldSnapshot.getSelectedValue().model;
    AppModel newModel = dialog.newSnapshot.getSelectedValue().model;
    // The merge may leave this holder unset; a null result later means no invocation-count tab is
    // added.
    ResultHolder<MeasureDelta> callCounts = new ResultHolder<>();
    AtomicReference<AppModel> merged = new AtomicReference<>();
    // The merged model is read right after the task is constructed, so this code relies on the
    // task having finished by then.
    new ProgressTask("Comparing Snapshots...", 0, monitor -> {
      monitor.setIndeterminate(true);
      merged.set(ProfileMerger.merge(resources.getFilterManager(), oldModel, newModel, new ab(), callCounts));
    });
    // Registering fires the registry's created event, to which AppWindow responds by adding a
    // session tab for the merged model.
    resources.getAgentRegistry().register(merged.get());
    if (oldModel.getSession().getExceptionTable().hasRecords() || newModel.getSession().getExceptionTable().hasRecords()) {
      // Titles use Choice.toString, so two files a and b give "Exceptions Diff: a / b".
      resources.getMainWindow().getTabs().addTab("Exceptions Diff: " + dialog.oldSnapshot.getSelectedValue() + " / " + dialog.newSnapshot.getSelectedValue(),
          ExceptionClassListFactory.createClassDiffList(resources, oldModel.getSession(), newModel.getSession()));
    }
    MeasureDelta delta = callCounts.get();
    if (delta != null) {
      resources.getMainWindow().getTabs().addTab("Inv. Count Diff: " + dialog.oldSnapshot.getSelectedValue() + " / " + dialog.newSnapshot.getSelectedValue(),
          new CallCountingPanel(resources, merged.get(), "call-counting-diff", new ColumnFactory("Invocation count difference"),
              new ActionGroup(), "No invocation counts", Scope.CPU, delta));
    }
  }

  /**
   * Wraps a model so the combo boxes show its snapshot file name as the display text.
   */
  private record Choice(@NotNull AppModel model) {
    @Override
    public String toString() {
      return model.getSnapshotFile().getName();
    }
  }

  private static final class CompareDialog extends DialogPanel {
    @NotNull private final TypedComboBox<Choice> oldSnapshot;
    @NotNull private final TypedComboBox<Choice> newSnapshot;

    CompareDialog(@NotNull Choice[] choices) {
      oldSnapshot = ClipboardUtil.createComboBox(choices);
      newSnapshot = ClipboardUtil.createComboBox(choices);
      // The new side starts at the second entry so the two sides differ at first; the earlier
      // check guarantees there are at least two entries.
      newSnapshot.setSelectedIndex(1);
      PanelBuilder panel = new PanelBuilder(2, 5);
      panel.add(new JLabel("Old snapshot:"));
      panel.add(oldSnapshot);
      panel.add(new JLabel("New snapshot:"));
      panel.add(newSnapshot);
      add(panel.build(), BorderLayout.CENTER);
    }

    @Override
    public void onOk() {
      // Both combo boxes hold the same array, so equal indexes mean the same model. In that case
      // the method throws instead of confirming.
      if (oldSnapshot.getSelectedIndex() == newSnapshot.getSelectedIndex()) {
        throw new SnapshotException("Choose two different snapshots");
      }
      super.onOk();
    }
  }
}

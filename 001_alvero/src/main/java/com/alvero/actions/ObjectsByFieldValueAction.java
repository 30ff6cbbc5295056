/*
 * Finds objects whose named primitive field falls in a value range and opens them in a new tab.
 * perform refuses Portable Heap Dumps and offers to restrict the search to the current selection
 * when one resolves. A FieldValueSearch then runs inside a progress task over either that
 * selection or all objects, reporting progress per step. Matches are shown under a label built
 * from the range, and update enables the action when a target set is found.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.dialogs.FieldValueDialog;
import com.alvero.ui.dialogs.FieldValueDialog.ValueRange;
import com.alvero.app.AppResources;
import com.alvero.classes.Field;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.snapshot.allocation.sources.FieldValueSearch;
import com.alvero.help.ActionUtils;
import com.alvero.help.EventObjectsLink;
import com.alvero.help.EventObjectsLink.Mode;
import com.alvero.help.ProgressTask;
import com.alvero.method.AppModel;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ResultHolder;

import com.alvero.method.sets.ObjectBitSet;

public final class ObjectsByFieldValueAction extends ActionItem {
  @NotNull
  private final AppResources session;

  public ObjectsByFieldValueAction(@NotNull AppResources session) {
    this.session = session;

    setTitle("Objects by Field Value...");
    setDescription("Find objects having particular primitive field values");
    setShortcut("control shift F");
  }

  /* Actions */

  @Override
  public void perform(@NotNull ComponentContext context) {
    SessionStatusPanel panel = context.requireData(ContextKeys.tabKey);
    AppModel model = panel.getConfig();
    HeapSnapshot heap = model.getHeapSnapshot();

    if (heap.getSnapshotInfo().isPortableHeapDump()) {
      MessageDialogs.showAbout("Search in fields is impossible: primitive values are unavailable in a Portable Heap Dump");
      return;
    }

    ObjectBitSet selected = ContextQueries.resolveObjectSet(heap, context);
    // A field taken from the context, if present, pre-fills the dialog's field name.
    Field field = context.getData(ContextKeys.fieldKey);

    FieldValueDialog dialog = new FieldValueDialog(selected != null, field != null ? field.getName() : null, session.getSettings());
    if (!dialog.showDialog("Find Objects by Field Value").isConfirmed()) return;

    ValueRange valueRange = dialog.valueRange;
    // The dialog is expected to confirm only with a valid range.
    if (!valueRange.isValid()) Assertions.unreachable();

    ResultHolder<ObjectBitSet> resultHolder = new ResultHolder<>();

    new ProgressTask("Looking for Objects...", 0, monitor -> {
      ObjectBitSet source;
      if (dialog.isRestrictToSelection()) {
        // The dialog was told whether a selection exists, so restricting without one is treated as
        // impossible.
        if (selected == null) Assertions.unreachable();
        source = selected;
      } else source = heap.getAllObjectsSet();
      ObjectBitSet diffSet = new FieldValueSearch() {
        @Override
        protected void visit(int current, int total) {
          // Progress comes through the search's visit callback as current out of total.
          monitor.setProgress(current, total);
        }
      }.search(source, dialog.fieldName, valueRange);

      resultHolder.set(diffSet);
    });
    // The result is read right after the task is created, so this flow depends on the task body
    // having stored it by then.
    ObjectBitSet resultSet = resultHolder.get();
    if (resultSet.isEmpty()) {
      MessageDialogs.showAbout("No objects found");
      return;
    }
    // The bounds are used only for the tab label. Equal bounds read as "value equal to 5", and
    // different bounds as "value in range [1; 9]".
    if (valueRange.lowValue == null) Assertions.unreachable();
    String low = valueRange.lowValue.toString();
    if (valueRange.highValue == null) Assertions.unreachable();
    String high = valueRange.highValue.toString();
    ActionUtils.prepare(context);
    panel.getTabs().addTab("Objects by value", new EventObjectsLink(session, model, resultSet, "Objects with field '" + dialog.fieldName + "' " + (low.equals(high) ?
        " value equal to " + low : (" value in range [" + low + "; " + high + ']')), Mode.SELECT_REF_EXPLORER));
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(ContextQueries.findTargetSet(context) != null);
  }
}

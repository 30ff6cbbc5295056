/*
 * Internal-only action that opens a tab showing one object chosen by its numeric index. The nested
 * dialog parses and checks the typed index and stores it in a public field. perform reads that
 * field after confirmation, marks the object in a new object set and adds a tab with an
 * EventObjectsLink over that set. Creating the action outside an internal build is a contract
 * violation.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.HistoryComboBox;
import com.alvero.help.ComponentUtils;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.ActionUtils;
import com.alvero.ui.DialogPanel;
import com.alvero.help.EventObjectsLink;
import com.alvero.help.PanelBuilder;
import com.alvero.method.AppModel;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.settings.SettingKey;
import com.alvero.settings.Settings;
import com.alvero.util.BuildInfo;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

public final class ObjectByIndexAction extends ActionItem {
  @NotNull
  private final AppResources session;

  public ObjectByIndexAction(@NotNull AppResources session) {
    this.session = session;
    // The assertion fails in a non-internal build, so this action must be registered only for
    // internal builds.
    if (!BuildInfo.isInternalBuild()) Assertions.unreachable();
    setTitle("(Internal) Object by Index");
  }

  /* Actions */

  @Override
  public void perform(@NotNull ComponentContext context) {
    SessionStatusPanel panel = context.requireData(ContextKeys.tabKey);
    AppModel model = panel.getConfig();
    HeapSnapshot heap = model.getHeapSnapshot();

    SelectObjectDialog pickDialog = new SelectObjectDialog(heap, session.getSettings());
    if (!pickDialog.showDialog("Select Object by Index").isConfirmed()) return;

    int objectIndex = pickDialog.objectIndex;
    // The index is passed to getObjectLabel as an object id, and the label also names the tab.
    String objectName = heap.getObjectLabel(objectIndex);

    ObjectBitSet set = heap.newObjectSet();
    // The set holds exactly this one object.
    set.mark(objectIndex);
    ActionUtils.prepare(context);
    panel.getTabs().addTab("Object " + objectName, new EventObjectsLink(session, model, set, "Object (" + objectName + ")"));
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(ContextQueries.findTargetSet(context) != null);
  }

  /* Dialog */

  public static final class SelectObjectDialog extends DialogPanel {
    @NotNull
    private final HeapSnapshot objects;
    @NotNull
    private final HistoryComboBox indexEditor;
    public int objectIndex;

    public SelectObjectDialog(@NotNull HeapSnapshot objects, @NotNull Settings settings) {
      this.objects = objects;

      // The combo box keeps its typed history under this settings key.
      indexEditor = new HistoryComboBox(new SettingKey(settings, "select-object-by-id.min"), null);
      setFocusComponent((JComponent) indexEditor.getEditor().getEditorComponent());

      PanelBuilder panel = new PanelBuilder(2);
      panel.addRow(ComponentUtils.createLabel("Object:",
          indexEditor.getEditor().getEditorComponent())).setGap(3).setPadding(10);
      panel.add(indexEditor).setGap(3);
      indexEditor.setEditable(true);
      // Only the width is bounded, between 250 and 350 pixels; the height keeps the editor's
      // preferred value.
      Dimension size = indexEditor.getPreferredSize();
      indexEditor.setMinimumSize(new Dimension(250, size.height));
      indexEditor.setPreferredSize(new Dimension(250, size.height));
      indexEditor.setMaximumSize(new Dimension(350, size.height));

      add(panel.build(), BorderLayout.CENTER);

      getOkAction().setTitle("Open");
    }

    @Override
    public void onOk() {
      // Only integers strictly between 0 and the object count are accepted. With 100 objects, 1 to
      // 99 pass. Input of 0, 100, or text that parseInteger turns into null throws
      // SnapshotException without calling super.onOk.
      Integer options = TextUtils.parseInteger(indexEditor.getText());
      if (options != null && options > 0 && options < objects.getObjectCount()) {
        objectIndex = options;
        super.onOk();
      } else throw new SnapshotException("Invalid object");
    }
  }
}

/*
 * Opens an Inspections tab for the model of the current session. perform passes the panel's model
 * to createInspectionsView and attaches the builder to the panel's tabs. When the view is built,
 * JFR models get a plain message and every other model gets an InspectionsView over its heap.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.ui.MessageBuilder;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.inspections.InspectionsView;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.session.TabBuilder;

import javax.swing.JComponent;

public final class InspectionsAction extends ActionItem {
  @NotNull private final AppResources context;

  @NotNull
  public static TabBuilder<JComponent> createInspectionsView(
      @NotNull AppResources context, @NotNull AppModel model) {
    return TabBuilder.create()
        .setTitle("Inspections")
        .setIcon(context.getIcons().inspectionsTabIcon)
        .setViewFactory(
            () -> {
              // JFR is the only kind rejected here; HPROF and Portable Heap Dump models still get
              // an InspectionsView.
              if (model.isJfr()) {
                return new MessageBuilder()
                    .appendText("Inspections are not available for a JFR snapshot")
                    .toComponent();
              }
              // findHeap may yield null, and that value goes to InspectionsView unchanged.
              HeapSnapshot sn = model.findHeap();
              // The last argument is true only when the model is neither HPROF nor a Portable Heap
              // Dump; for example, an HPROF model passes false.
              return new InspectionsView(
                  context,
                  model,
                  sn,
                  !model.isHprof() && !model.isPortableHeapDump());
            });
  }

  public InspectionsAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("Inspections{I}");
    setIcon(context.getIcons().inspectionsTabIcon);
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(context.hasData(ContextKeys.tabKey));
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    SessionStatusPanel sessionStatusPanel = context.requireData(ContextKeys.tabKey);
    createInspectionsView(this.context, sessionStatusPanel.getConfig()).attachTo(sessionStatusPanel.getTabs());
  }
}

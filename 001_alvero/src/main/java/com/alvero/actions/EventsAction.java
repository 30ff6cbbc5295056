/*
 * Opens an Events tab for the snapshot of the current session panel. perform reads the panel from
 * the context, passes its model to createEventsView and attaches the returned builder to the
 * panel's tabs. The view factory chooses the content when the view is built: a help-linked message
 * for HPROF or Portable Heap Dump models, and otherwise a TimelinePanel created through
 * Disposables.create with the model.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.rx.Disposables;
import com.alvero.method.AppModel;
import com.alvero.ui.MessageBuilder;
import com.alvero.help.HelpButtons;
import com.alvero.help.SettingKeys;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.session.TabBuilder;
import com.alvero.ui.timeline.TimelineMode;
import com.alvero.ae.grouping.TimelinePanel;

import javax.swing.JComponent;

import com.alvero.util.ResultHolder;

public final class EventsAction extends ActionItem {
  /**
   * Application resources that supply the tab icon and are passed to the timeline view; this is
   * separate from the ComponentContext parameters of update and perform.
   */
  @NotNull private final AppResources context;

  @NotNull
  public static TabBuilder<JComponent> createEventsView(
      @NotNull AppResources context, @NotNull AppModel model) {
    return TabBuilder.create()
        .setTitle("Events")
        .setIcon(context.getIcons().eventsTabIcon)
        .setViewFactory(
            () -> {
              // HPROF is tested before Portable Heap Dump, so a model that reports both gets the
              // HPROF message.
              if (model.isHprof()) {
                return new MessageBuilder()
                    .appendLink(HelpButtons.create(SettingKeys.PROBES, null, "Events"))
                    .appendText(" are not available in ")
                    .appendLink(HelpButtons.create(SettingKeys.ProbeKeys.HPROF, null, "HPROF snapshots"))
                    .toComponent();
              }
              if (model.isPortableHeapDump()) {
                return new MessageBuilder()
                    .appendLink(HelpButtons.create(SettingKeys.PROBES, null, "Events"))
                    .appendText(" are not available in ")
                    .appendLink(HelpButtons.create(SettingKeys.ProbeKeys.PHD, null, "Portable Heap Dump"))
                    .toComponent();
              } else {
                // Disposables.create receives the model and a factory that takes an observable,
                // and that observable is passed as the last TimelinePanel argument.
                return Disposables.create(
                    model,
                    observable ->
                        new TimelinePanel(
                            context, model, null, new ResultHolder<>(), TimelineMode.DEFAULT, observable));
              }
            });
  }

  public EventsAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("Events{E}");
    setIcon(context.getIcons().eventsTabIcon);
  }

  /**
   * A snapshot counts as selected when the context holds a tab entry; update uses this test to
   * enable the action.
   */
  public static boolean hasSnapshotSelected(@NotNull ComponentContext context) {
    return context.hasData(ContextKeys.tabKey);
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(hasSnapshotSelected(context));
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    // requireData fits here because update enables the action only when this tab entry exists.
    SessionStatusPanel sessionStatusPanel = context.requireData(ContextKeys.tabKey);
    createEventsView(this.context, sessionStatusPanel.getConfig()).attachTo(sessionStatusPanel.getTabs());
  }
}

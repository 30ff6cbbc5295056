/*
 * Opens an Exceptions tab for the model of the current session panel. perform fetches the panel
 * from the context and attaches the builder from createExceptionsView to its tabs. The factory
 * runs when the view is built: HPROF and Portable Heap Dump models get a help-linked message, and
 * every other model gets the view from ExceptionViews.createView.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.ui.MessageBuilder;
import com.alvero.help.HelpButtons;
import com.alvero.help.SettingKeys;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.exceptions.ExceptionViews;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.session.TabBuilder;

import javax.swing.JComponent;

public final class ExceptionsAction extends ActionItem {
  /**
   * Application resources that supply the tab icon and are passed into the exceptions view.
   */
  @NotNull private final AppResources context;

  public ExceptionsAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("Exceptions{x}");
    setIcon(this.context.getIcons().exceptionTabIcon);
  }

  @NotNull
  public static TabBuilder<JComponent> createExceptionsView(
      @NotNull AppResources context, @NotNull AppModel model) {
    return TabBuilder.create()
        .setTitle("Exceptions")
        .setIcon(context.getIcons().exceptionTabIcon)
        .setViewFactory(
            () -> {
              // HPROF is checked first, then Portable Heap Dump; each returns a message component
              // in place of profiling results.
              if (model.isHprof()) {
                return new MessageBuilder()
                    .appendLink(HelpButtons.create(SettingKeys.EXCEPTION_PROFILING, null, "Exception profiling"))
                    .appendText(" results are not available in ")
                    .appendLink(HelpButtons.create(SettingKeys.ProbeKeys.HPROF, null, "HPROF snapshots"))
                    .toComponent();
              }
              if (model.isPortableHeapDump()) {
                return new MessageBuilder()
                    .appendLink(HelpButtons.create(SettingKeys.EXCEPTION_PROFILING, null, "Exception profiling"))
                    .appendText(" results are not available in ")
                    .appendLink(HelpButtons.create(SettingKeys.ProbeKeys.PHD, null, "Portable Heap Dump"))
                    .toComponent();
              } else {
                return ExceptionViews.createView(context, model);
              }
            });
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // Enabled whenever the context carries a session tab, with no check of the snapshot kind;
    // unsupported kinds get the message view instead.
    setEnabled(context.hasData(ContextKeys.tabKey));
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    // The tab entry is required here, which matches the condition update enables on.
    SessionStatusPanel sessionStatusPanel = context.requireData(ContextKeys.tabKey);
    createExceptionsView(this.context, sessionStatusPanel.getConfig()).attachTo(sessionStatusPanel.getTabs());
  }
}

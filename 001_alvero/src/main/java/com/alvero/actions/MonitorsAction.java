/*
 * Supplies the TabBuilder for a session's Monitors tab, with MonitorProfilingPanel's label as
 * title and the monitor tab icon. The view factory makes a new MonitorProfilingPanel for the given
 * resources and model each time it runs.
 */
package com.alvero.actions;

import com.alvero.ae.monitor.MonitorProfilingPanel;
import com.alvero.ae.session.TabBuilder;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;

import javax.swing.JComponent;

/**
 * The Monitors tab of a session.
 */
public final class MonitorsAction {
  private MonitorsAction() {
  }

  @NotNull
  public static TabBuilder<JComponent> createMonitorsView(@NotNull AppResources session, @NotNull AppModel model) {
    return TabBuilder.create()
        .setTitle(MonitorProfilingPanel.MONITORS_LABEL)
        .setIcon(session.getIcons().monitorTabIcon)
        .setViewFactory(() -> new MonitorProfilingPanel(session, model));
  }
}

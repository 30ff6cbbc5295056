/*
 * Finds the tabbed pane around the context's component, reuses the first events tab in it or adds
 * a new one, selects that tab and shows the target in its table view. Nothing happens when the
 * target has no model or no tabbed pane encloses the component.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.ComponentUtils;
import com.alvero.help.TabbedPane;
import com.alvero.method.AppModel;
import com.alvero.method.NavigationTarget;
import com.alvero.rx.Disposables;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.timeline.TimelineMode;
import com.alvero.util.ResultHolder;

import java.awt.Component;

/**
 * Opens an event row of a call tree in the session's events tab, which opens first if the session
 * has none.
 */
public final class GroupingAction {
  private GroupingAction() {
  }

  public static void open(@NotNull AppResources resources, @NotNull ComponentContext context, @NotNull NavigationTarget target) {
    AppModel model = target.model;
    TabbedPane tabs = ComponentUtils.findAncestor(TabbedPane.class, context.getComponent());
    if (model == null || tabs == null) {
      return;
    }
    TimelinePanel timeline = null;
    // The `timeline == null` test in the condition ends the scan at the first match, so with
    // several events tabs the one with the lowest index is reused.
    for (int i = 0; i < tabs.getTabCount() && timeline == null; i++) {
      Component tab = tabs.getComponentAt(i);
      if (tab instanceof TimelinePanel) {
        timeline = (TimelinePanel) tab;
      }
    }
    if (timeline == null) {
      // A new tab gets no filter, a fresh settings holder and the default mode, so it shares
      // column states with no other tab.
      timeline = Disposables.create(model,
          sessions -> new TimelinePanel(resources, model, null, new ResultHolder<>(), TimelineMode.DEFAULT, sessions));
      tabs.addTab("Events", resources.getIcons().eventsTabIcon, timeline);
    }
    tabs.setSelectedComponent(timeline);
    timeline.navigate(target, true);
  }
}

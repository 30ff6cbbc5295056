/*
 * Subclasses supply the target for a context. `update` enables the action only when there is one,
 * and `perform` asks again and hands it to the enclosing events tab.
 */
package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ActionUtils;
import com.alvero.help.ComponentUtils;
import com.alvero.method.NavigationTarget;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

/**
 * Selects an event in the table view of the events tab the action is in.
 */
abstract class NavigationAction extends ActionItem {
  NavigationAction() {
    setTitle("Select Event in Table");
  }

  @Nullable
  protected abstract NavigationTarget getTarget(@NotNull ComponentContext context);

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(getTarget(context) != null);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    NavigationTarget target = getTarget(context);
    // `update` checks only the target, so an enabled action still does nothing when the component
    // sits in no events tab.
    TimelinePanel timeline = ComponentUtils.findAncestor(TimelinePanel.class, context.getComponent());
    if (target != null && timeline != null) {
      ActionUtils.prepareTableView(timeline);
      timeline.navigate(target, true);
    }
  }
}

package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.filters.SetFilter;
import com.alvero.ui.SetStore;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.util.BuildInfo;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The actions on the objects of a heap snapshot: the context menu of the objects views, and their
 * shortcuts.
 */
public final class HeapActions {
  private HeapActions() {
  }

  @NotNull
  public static ActionGroup create(@NotNull AppResources resources) {
    ActionGroup group = new ActionGroup(
      new InstancesByClassAction(resources),
      new ClassByNameAction(resources),
      new ViewSelectedClassesAction(resources),
      new ContainedObjectsAction(resources.getSettings()),
      new ObjectsByFieldValueAction(resources),
      new ObjectsByPersistentIdAction(resources),
      new PredefinedSetAction(new SetStore(), new SetFilter()));
    if (BuildInfo.isInternalBuild()) group.add(new ObjectByIndexAction(resources));
    group.addSeparator();
    group.add(new PathsFromGcRootsAction(resources));
    group.add(new PathsBetweenObjectsAction(resources));
    group.add(new GcRootsAction(resources));
    return group;
  }

  /**
   * The shortcuts of the group's actions work while the focus is in the component.
   */
  public static void installShortcuts(@NotNull JComponent component, @NotNull ActionGroup group) {
    for (ActionItem item : group.getItems()) {
      KeyStroke shortcut = (KeyStroke) item.getValue(Action.ACCELERATOR_KEY);
      if (shortcut == null) continue;
      component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(shortcut, item);
      component.getActionMap().put(item, item);
    }
  }
}

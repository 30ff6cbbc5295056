/*
 * Assembles the heap-object actions into one ActionGroup. Seven query actions come first, then an
 * index lookup in internal builds only, then a separator and the three reference-path actions.
 * Each call makes new action instances, including a fresh SetStore and SetFilter for the
 * predefined-set action.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.filters.SetFilter;
import com.alvero.ui.SetStore;
import com.alvero.ui.action.ActionGroup;
import com.alvero.util.BuildInfo;

/**
 * The actions on the objects of a heap snapshot: the context menu of the objects views, whose
 * shortcuts work there too.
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
    // When present, this entry sits after the predefined-set action and before the separator.
    if (BuildInfo.isInternalBuild()) group.add(new ObjectByIndexAction(resources));
    group.addSeparator();
    group.add(new PathsFromGcRootsAction(resources));
    group.add(new PathsBetweenObjectsAction(resources));
    group.add(new GcRootsAction(resources));
    return group;
  }
}

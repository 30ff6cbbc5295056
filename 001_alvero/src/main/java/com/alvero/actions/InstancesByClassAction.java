/*
 * Lets the user pick a class in a ClassChooser and opens a tab with that class's instances from
 * the heap snapshot. perform gathers the settings, session panel, model and snapshot, seeds the
 * chooser with a normalized name from the context, and passes a callback. The callback builds the
 * instance set, removes objects whose reachability was not selected, and then either reports an
 * empty result or adds an EventObjectsLink tab. update enables the action only when a target set
 * exists.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.lookup.ClassInstances;
import com.alvero.method.AppModel;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.ClassNames;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.Reachability;
import com.alvero.g.allocation.SetOps;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.ActionUtils;
import com.alvero.help.EventObjectsLink;
import com.alvero.settings.Settings;
import com.alvero.ui.action.ActionItem;
import com.alvero.help.chooser.ClassChooser;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ui.heap.ReachabilitySelector;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.util.MessageDialogs;
import com.alvero.util.logging.Log;

import java.util.Arrays;
import javax.swing.JComponent;

public final class InstancesByClassAction extends ActionItem {
  /**
   * Application resources that supply settings and icons to the chooser and are passed to the
   * opened EventObjectsLink.
   */
  @NotNull private final AppResources context;

  public InstancesByClassAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("Instances by Class...{I}");
    setDescription("View instances of class specified by its name");
    setShortcut("control N");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    Settings settings = this.context.getSettings();

    SessionStatusPanel sessionStatusPanel = context.requireData(ContextKeys.tabKey);
    AppModel model = sessionStatusPanel.getConfig();
    HeapSnapshot snapshot = model.getHeapSnapshot();

    // A name found in the context is normalized and becomes the chooser's initial pattern; when
    // none is found, null is passed through.
    String pattern = ContextQueries.findTargetName(context);
    if (pattern != null) {
      pattern = ClassNames.normalize(pattern);
    }

    // The component is read before the chooser opens, so the callback can later prepare it as a
    // table view.
    JComponent component = context.getComponent();
    ClassChooser.show(
        snapshot,
        settings,
        pattern,
        "Instances by Class",
        "Include instances of subclasses{I}",
        true,
        false,
        (panel, classEntry) -> {
          // The callback casts its panel to ChooserPanel to read the subclass checkbox and the
          // reachability selector.
          ClassChooser.ChooserPanel chooserPanel = (ClassChooser.ChooserPanel) panel;
          boolean searchObjectSubclasses = chooserPanel.subclassesCheckBox.isSelected();

          ClassInfo classInfo = snapshot.getClassInfo(classEntry.classId);
          String className = classInfo.getName();
          ObjectBitSet objects;
          // When the snapshot has an id remapper and findClasses yields exactly one class,
          // instances are found by class name and the subclass checkbox does not affect the set;
          // otherwise selectInstances uses the class id and the checkbox value.
          if (snapshot.idRemapper != null
              && SetOps.findClasses(snapshot, classEntry.classId).size() == 1) {
            objects = ClassInstances.findByName(snapshot.getAllObjectsSet(), className);
          } else {
            objects =
                SetOps.selectInstances(
                    snapshot.getAllObjectsSet(),
                    searchObjectSubclasses,
                    classEntry.classId);
          }
          ReachabilitySelector reachability = chooserPanel.reachabilitySelector;
          if (reachability == null) {
            Assertions.fail();
          }

          // drop instances whose reachability is not among the selected ones
          Reachability[] paths = reachability.getSelected();
          // Index 0 is skipped; every other marked object whose reachability is not among the
          // selected values is unmarked in place. For example, if only one reachability kind is
          // selected, object 5 of another kind is removed.
          for (int i = 1; i < objects.getCapacity(); ++i) {
            if (objects.contains(i) && !Arrays.asList(paths).contains(snapshot.getReachability(i))) {
              objects.unmark(i);
            }
          }

          // If filtering leaves nothing, the user sees a dialog and no tab is opened.
          if (objects.isEmpty()) {
            Log.info("The class has no instances: " + classEntry.displayName + " " + className);
            MessageDialogs.showAbout("The class has no instances");
            return;
          }

          String instancesOfClass = classInfo.getShortName();
          ActionUtils.prepareTableView(component);
          // The tab title uses the short class name, while the link description uses the full
          // name; both add "and subclasses" when the checkbox was selected.
          sessionStatusPanel
              .getTabs()
              .addTab(
                  searchObjectSubclasses
                      ? "Instances of "
                          + instancesOfClass
                          + " and subclasses"
                      : "Instances of " + instancesOfClass,
                  new EventObjectsLink(
                      this.context,
                      model,
                      objects,
                      searchObjectSubclasses
                          ? "Instances of "
                              + className
                              + " and subclasses"
                          : "Instances of " + className,
                      EventObjectsLink.Mode.SELECT_REF_EXPLORER));
        },
        this.context.getIcons(),
      this.context.getSettings());
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(ContextQueries.findTargetSet(context) != null);
  }
}

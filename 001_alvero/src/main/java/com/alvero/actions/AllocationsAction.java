/*
 * Builds the Allocations session tab. createAllocationView returns a TabBuilder whose view factory
 * makes an AllocationsView: a panel holding a bottom-placed tabbed pane with five sub-tabs. The
 * view creates one SessionAllocationMetrics for the model's current session and subscribes its
 * update to the model's session stream. The two call-tree tabs get all of its measures, and the
 * method list gets only its objects and size measures. The two hot-spot tabs take just the model
 * and a count or size selector, and sub-tab selection is exposed by index through SubTabHolder.
 */
package com.alvero.actions;

import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.ae.calltree.MethodListPanel;
import com.alvero.ae.hotspots.CalleeListPanel;
import com.alvero.ae.hotspots.HotSpotsTab;
import com.alvero.ae.session.TabBuilder;
import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.SessionAllocationMetrics;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.Measure;
import com.alvero.ui.SubTabHolder;
import com.alvero.ui.tabs.TabbedPanel;
import com.alvero.ui.treetools.TreeActions;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The Allocations tab: where the objects were allocated, as a call tree with all threads merged
 * and by thread, as the methods that allocated most objects or bytes, and as a method list, with
 * object counts and sizes (JFR allocation samples count as samples and weigh the bytes they stand
 * for).
 */
public final class AllocationsAction {
  private AllocationsAction() {
  }

  /**
   * The view factory builds a new AllocationsView each time it runs, with its own metrics,
   * subscription and panels.
   */
  @NotNull
  public static TabBuilder<AllocationsView> createAllocationView(@NotNull AppResources resources, @NotNull AppModel model) {
    return TabBuilder.<AllocationsView>create()
      .setTitle("Allocations")
      .setIcon(resources.getIcons().allocationsTabIcon)
      .setViewFactory(() -> new AllocationsView(resources, model));
  }

  public static final class AllocationsView extends JPanel implements SubTabHolder {
    private static final String NO_DATA = "No allocation data";

    @NotNull private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);

    AllocationsView(@NotNull AppResources resources, @NotNull AppModel model) {
      super(new BorderLayout());
      // The metrics start from the session the model holds now; later sessions reach them only
      // through the subscription that follows.
      SessionAllocationMetrics metrics = new SessionAllocationMetrics(model.getSession(), null, null, true);
      // Subscribed before the views, so that a live model's later sessions reach the measures first.
      model.observeSessions().subscribe(metrics::update);
      // Both tree tabs receive this same array, so they show the same columns of figures.
      Measure[] measures = metrics.getDetails();
      // This tab and the next differ only in the third argument (true here, false there), the
      // cache key, the column title and the setting key; each tree gets a callee list below it
      // through withCalleeList.
      tabs.addTab("Allocation Tree - All Threads Merged", withCalleeList(resources, model, CallTreePanel.create(resources, model, true, measures, null,
        "allocation-tree-merged", new ColumnFactory("Allocation tree"), TreeActions.allocationActions(resources, model),
        new SettingEntry(SettingKeys.ALLOC_TREE_ALL_THREADS_MERGED, "Allocation tree - All threads merged"), NO_DATA, false, Scope.ALLOCATIONS)));
      tabs.addTab("Allocation Tree - By Thread", withCalleeList(resources, model, CallTreePanel.create(resources, model, false, measures, null,
        "allocation-tree-by-thread", new ColumnFactory("Allocation tree by thread"), TreeActions.allocationActions(resources, model),
        new SettingEntry(SettingKeys.ALLOC_TREE_BY_THREAD, "Allocation tree - By thread"), NO_DATA, false, Scope.ALLOCATIONS)));
      // The hot-spot tabs take the hot-spots package's own Measure selector rather than the
      // metrics' measures, and they are not paired with a callee list.
      tabs.addTab("Hot Spots by Object Count", HotSpotsTab.create(resources, model, com.alvero.ae.hotspots.Measure.COUNT, null).getComponent());
      tabs.addTab("Hot Spots by Object Size", HotSpotsTab.create(resources, model, com.alvero.ae.hotspots.Measure.SIZE, null).getComponent());
      // The method list takes only the object-count and size measures, not the full details array
      // the trees use, and it has no callee list.
      tabs.addTab("Method List", new MethodListPanel(resources, model, Scope.ALLOCATIONS, new Measure[]{metrics.objects, metrics.size}, null, "allocation-method-list",
        new ColumnFactory("Allocation method list"), TreeActions.allocationActions(resources, model),
        new SettingEntry(SettingKeys.ALLOC_METHOD_LIST, "Allocation method list"), NO_DATA, false));
      add(tabs, BorderLayout.CENTER);
    }

    /**
     * The tree above the methods called from its selected method.
     */
    @NotNull
    private static JComponent withCalleeList(@NotNull AppResources resources, @NotNull AppModel model, @NotNull JComponent tree) {
      // A new CalleeListPanel is made for each call, so the two tree tabs never share one.
      return new TabbedPanel(tree, List.of(new CalleeListPanel(resources, model)), resources.getTabLayout()).getComponent();
    }

    @Override
    public int getSelectedSubTab() {
      // Indices follow the addTab order in the constructor: 0 is the merged tree, 1 the by-thread
      // tree, 2 and 3 the hot spots, and 4 the method list.
      return tabs.getSelectedIndex();
    }

    @Override
    public void selectSubTab(int index) {
      // An index below -1 or above 4 makes JTabbedPane throw IndexOutOfBoundsException; -1 clears
      // the selection.
      tabs.setSelectedIndex(index);
    }
  }
}

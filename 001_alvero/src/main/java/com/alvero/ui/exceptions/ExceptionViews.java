/*
 * Assembles the exceptions view as four bottom tabs: the exception tree with threads merged, the
 * same tree by thread, a class list, and a flame graph. Each tree tab has a detail tab listing the
 * exception classes thrown at or below the selected frame. The class list reloads on every session
 * update of the model. Its detail tabs rebuild back traces or trees for the class selected in the
 * list.
 */
package com.alvero.ui.exceptions;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.FrameTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.rx.Disposables;
import com.alvero.ui.SnapshotQuery;
import com.alvero.ui.classlist.ClassListView;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.detail.FilteredTab;
import com.alvero.ui.tabs.DetailTab;
import com.alvero.ui.tabs.TabbedPanel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The Exceptions tab: the exception tree with all threads merged and by thread, the exceptions by
 * class with the back traces and trees of the selected class, and the flame graph.
 */
public final class ExceptionViews {
  private ExceptionViews() {
  }

  @NotNull
  public static JComponent createView(@NotNull AppResources r, @NotNull AppModel m) {
    JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    // A null class leaves the tree unfiltered. The last argument, true here and false in the next
    // tab, matches the merged and by-thread titles.
    tabs.addTab(ExceptionTreeFactory.allThreadsTitle, new TabbedPanel(ExceptionTreeFactory.buildCallTree(r, m, null, true),
        List.of(new ClassesOfFrame(r)), r.getTabLayout()).getComponent());
    tabs.addTab(ExceptionTreeFactory.byThreadTitle, new TabbedPanel(ExceptionTreeFactory.buildCallTree(r, m, null, false),
        List.of(new ClassesOfFrame(r)), r.getTabLayout()).getComponent());
    tabs.addTab("Exceptions by class", byClass(r, m));
    tabs.addTab("Flame graph", ExceptionFlameGraphPanel.create(r, m).getFlameGraphView());
    JPanel view = new JPanel(new BorderLayout());
    view.add(tabs, BorderLayout.CENTER);
    return view;
  }

  @NotNull
  private static JComponent byClass(@NotNull AppResources r, @NotNull AppModel m) {
    ClassListView classes = ExceptionClassListFactory.createExceptionClassList(r);
    // Each session update reloads the list with a query over the new session.
    Disposables.sessionUpdates(m, classes).subscribe(session -> classes.load(new SnapshotQuery(session)));
    return new TabbedPanel(classes, List.of(
        new FilteredTab("Back traces", "Where exceptions of the class selected above were thrown from",
            selected -> ExceptionTreeFactory.buildBackTraces(r, m, selected, true)),
        new FilteredTab(ExceptionTreeFactory.allThreadsTitle, "Exception tree of the class selected above",
            selected -> ExceptionTreeFactory.buildCallTree(r, m, selected, true)),
        new FilteredTab(ExceptionTreeFactory.byThreadTitle, "Exception tree of the class selected above by thread",
            selected -> ExceptionTreeFactory.buildCallTree(r, m, selected, false))
    ), r.getTabLayout()).getComponent();
  }

  /**
   * The classes of the exceptions thrown at or below the frame selected in an exception tree, in
   * the selected row's thread when the tree is by thread.
   */
  private static final class ClassesOfFrame extends DetailTab {
    @NotNull private final AppResources r;

    ClassesOfFrame(@NotNull AppResources r) {
      super("Exceptions by class");
      this.r = r;
      setDescription("Classes of the exceptions thrown at or below the frame selected above");
    }

    @Override
    public boolean isApplicable(@NotNull ComponentContext context) {
      // The tab needs both a session and a selected frame node.
      return context.hasData(ContextKeys.profilingSessionKey) && context.hasData(ContextKeys.frameNodeKey);
    }

    @Override
    @NotNull
    public JComponent createView(@NotNull ComponentContext context) {
      ProfilingSession session = context.requireData(ContextKeys.profilingSessionKey);
      int frame = context.requireData(ContextKeys.frameNodeKey).getId();
      FrameTable frames = session.getFrameTable();
      // Every frame whose chain of parents, itself included, reaches the selected frame is marked.
      // For example, with frame 4 selected, frame 9 with chain 9 → 6 → 4 is marked, and so is 4
      // itself. The loop starts at 1, so frame 0 is never marked. Each walk ends at -1, so it can
      // take one step per level of nesting.
      Ancestry below = session.newAncestry();
      for (int f = 1; f < frames.size(); f++) {
        for (int a = f; a != -1; a = frames.parentOf(a)) {
          if (a == frame) {
            below.mark(f);
            break;
          }
        }
      }
      ClassListView classes = ExceptionClassListFactory.createExceptionClassList(r);
      // Finalizer info may be absent, so it is read with getData instead of requireData.
      classes.load(new SnapshotQuery(session, context.getData(ContextKeys.finalizerInfoKey), below));
      return classes;
    }
  }
}

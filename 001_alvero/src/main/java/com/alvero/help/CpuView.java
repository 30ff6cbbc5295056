package com.alvero.help;

import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.ae.calltree.MethodListPanel;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.CallTree;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.cpu.AverageTimeColumn;
import com.alvero.method.cpu.InvocationCountColumn;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.ui.SubTabHolder;
import com.alvero.ui.action.ActionGroup;
import com.alvero.util.CollectionUtils;

import io.reactivex.rxjava3.core.Observable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The "CPU" tab: the call tree with all threads merged and by thread, and the method list, over
 * the model's sessions or over one what-if session.
 */
public final class CpuView extends JPanel implements SubTabHolder {
  @NotNull private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);

  /**
   * With a what-if session the views show only it; else they follow the model's sessions.
   */
  public CpuView(@NotNull AppResources resources, @NotNull AppModel model, @Nullable ProfilingSession whatIf) {
    super(new BorderLayout());
    CallTree tree = new CallTree(model, whatIf);
    TimeColumn time = new TimeColumn(tree);
    InvocationCountColumn count = InvocationCountColumn.create(tree);
    Measure[] measures = CollectionUtils.withoutNulls(new Measure[]{
      time, count, count != null ? new AverageTimeColumn(time, count) : null
    });
    Measure[] methodMeasures = CollectionUtils.withoutNulls(new Measure[]{
      time, time.createOwnTimeColumn(), count, count != null ? new AverageTimeColumn(time, count) : null
    });
    Observable<ProfilingSession> sessions = whatIf != null ? Observable.just(whatIf) : null;

    CallTreePanel mergedTree = CallTreePanel.create(resources, model, true, measures, null, "cpu-call-tree-merged",
      new ColumnFactory("Call tree"), new ActionGroup(), CallTreePanel.allThreadsMerged,
      "No CPU data", false, Scope.CPU, sessions);
    CallTreePanel threadTree = CallTreePanel.create(resources, model, false, measures, null, "cpu-call-tree-by-thread",
      new ColumnFactory("Call tree by thread"), new ActionGroup(), CallTreePanel.byThread,
      "No CPU data", false, Scope.CPU, sessions);
    MethodListPanel methodList = new MethodListPanel(resources, model, Scope.CPU, methodMeasures, null, null, "cpu-method-list",
      new ColumnFactory("Method list"), new ActionGroup(), MethodListPanel.METHOD_LIST_DESCRIPTOR,
      "No CPU data", false, sessions);

    tabs.addTab("Call Tree - All Threads Merged", mergedTree);
    tabs.addTab("Call Tree - By Thread", threadTree);
    tabs.addTab("Method List", methodList);
    add(tabs, BorderLayout.CENTER);
  }

  @Override
  public int getSelectedSubTab() {
    return tabs.getSelectedIndex();
  }

  @Override
  public void selectSubTab(int index) {
    tabs.setSelectedIndex(index);
  }
}

package com.alvero.ae.hotspots;

import com.alvero.ae.calltree.CallMarker;
import com.alvero.ae.calltree.MarkerRegistry;
import com.alvero.ae.calltree.MethodListPanel;
import com.alvero.ae.calltree.TreeModels;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.SessionAllocationMetrics;
import com.alvero.help.Scope;
import com.alvero.help.SessionScope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.CallTree;
import com.alvero.method.FrameNode;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.types.ClassRef;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.async.component.AsyncView;
import com.alvero.ui.tree.TreeTable;
import com.alvero.util.UiQueue;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The methods that allocated objects in a scope of a session, with the objects' count and size;
 * as a callee list, the methods called from the method selected in a call tree, with the measures
 * of the tree's scope.
 */
public final class CalleeListModel implements AsyncView.Model<CalleeListModel.State> {
  @NotNull private final AppResources resources;
  @NotNull private final AppModel model;
  @Nullable private MethodListPanel panel;
  @Nullable private ObjectBitSet selection;
  @NotNull private final CompositeDisposable disposables = new CompositeDisposable();
  @NotNull private final JPanel component = new JPanel(new BorderLayout()) {
    @Override
    public void removeNotify() {
      disposables.clear();
      super.removeNotify();
    }
  };

  /**
   * What a callee list shows: the session, the scope whose measures it counts, the call tree's
   * markers and the frame of the selected method (the whole tree when null).
   */
  public static final class State {
    @NotNull final ProfilingSession session;
    @NotNull final Scope scope;
    @Nullable final MarkerRegistry registry;
    @Nullable final FrameNode method;

    public State(@NotNull ProfilingSession session, @NotNull Scope scope, @Nullable MarkerRegistry registry, @Nullable FrameNode method) {
      this.session = session;
      this.scope = scope;
      this.registry = registry;
      this.method = method;
    }
  }

  /**
   * What the list counts: the allocations of the scope's session, of the selected objects only
   * (all when null) and of objects of one class only (any when null).
   */
  public static final class Query {
    @NotNull final ProfilingSession session;
    @NotNull final SessionScope scope;
    @Nullable final ObjectBitSet selection;
    @Nullable final ClassRef type;

    public Query(@NotNull ProfilingSession session, @NotNull SessionScope scope, @Nullable ObjectBitSet selection,
                 @Nullable ClassRef type) {
      this.session = session;
      this.scope = scope;
      this.selection = selection;
      this.type = type;
    }
  }

  private CalleeListModel(@NotNull AppResources resources, @NotNull AppModel model) {
    this.resources = resources;
    this.model = model;
  }

  @NotNull
  public static CalleeListModel create(@NotNull AppResources resources, @NotNull AppModel model) {
    return new CalleeListModel(resources, model);
  }

  /**
   * The objects whose allocations a callee list counts; all when null.
   */
  @NotNull
  public CalleeListModel withSelection(@Nullable ObjectBitSet selection) {
    this.selection = selection;
    return this;
  }

  /**
   * Disposed when the component leaves its window.
   */
  public void addDisposable(@NotNull Disposable disposable) {
    disposables.add(disposable);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return component;
  }

  @Override
  public void accept(@NotNull State state) {
    Measure[] measures;
    if (state.scope == Scope.ALLOCATIONS) {
      SessionAllocationMetrics metrics = new SessionAllocationMetrics(state.session, selection, null, false);
      measures = new Measure[]{metrics.objects, metrics.size};
    } else {
      measures = TreeModels.forMethodList(new CallTree(model, state.session), true, true);
    }
    boolean cpu = state.scope != Scope.ALLOCATIONS;
    CallMarker filter = state.registry != null ? state.registry.findMarker(null) : null;
    Ancestry callees = calleesOf(state.session, state.method != null ? state.method.getId() : 0);
    panel = new MethodListPanel(resources, model, state.scope, measures, filter, selection,
      cpu ? "cpu-callee-list" : "allocation-callee-list", new ColumnFactory("Callee list"), new ActionGroup(),
      new SettingEntry(cpu ? SettingKeys.CPU_CALLEE_LIST_VIEW : SettingKeys.ALLOC_METHOD_LIST, "Callee list"),
      cpu ? "No CPU data" : "No allocation data", false, null) {
      @Override
      protected Ancestry createExtraFilter() {
        return callees;
      }
    };
    show(panel);
  }

  private void show(@NotNull MethodListPanel panel) {
    component.removeAll();
    component.add(panel, BorderLayout.CENTER);
    component.revalidate();
    component.repaint();
  }

  /**
   * The frame and every frame below it.
   */
  @NotNull
  private static Ancestry calleesOf(@NotNull ProfilingSession session, int frame) {
    FrameTable frames = session.getFrameTable();
    Ancestry callees = session.newAncestry();
    ArrayDeque<Integer> pending = new ArrayDeque<>();
    pending.push(frame);
    while (!pending.isEmpty()) {
      int next = pending.pop();
      callees.mark(next);
      for (int child = frames.getFirstChild(next); child != -1; child = frames.getNextSibling(child)) {
        pending.push(child);
      }
    }
    return callees;
  }

  /**
   * Completes when the table shows the query's allocations.
   */
  @NotNull
  public CompletableFuture<Void> update(@NotNull Query query) {
    SessionAllocationMetrics metrics = new SessionAllocationMetrics(query.scope.session, query.selection, query.type, false);
    panel = new MethodListPanel(resources, model, Scope.ALLOCATIONS, new Measure[]{metrics.objects, metrics.size}, null,
      query.selection, "allocation-method-list", new ColumnFactory("Allocation method list"), new ActionGroup(),
      new SettingEntry(SettingKeys.ALLOC_METHOD_LIST, "Allocation method list"), "No allocation data", false,
      Observable.just(query.session));
    show(panel);
    return UiQueue.flush();
  }

  @NotNull
  public TreeTable<?> getTable() {
    if (panel == null) {
      throw new IllegalStateException("No query yet");
    }
    return panel.getTable();
  }
}

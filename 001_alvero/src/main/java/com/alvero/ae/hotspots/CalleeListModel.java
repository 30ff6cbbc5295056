package com.alvero.ae.hotspots;

import com.alvero.ae.calltree.MethodListPanel;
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
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.types.ClassRef;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.tree.TreeTable;
import com.alvero.util.UiQueue;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.CompletableFuture;

/**
 * The methods that allocated objects in a scope of a session, with the objects' count and size.
 */
public final class CalleeListModel {
  @NotNull private final AppResources resources;
  @NotNull private final AppModel model;
  @Nullable private MethodListPanel panel;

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
   * Completes when the table shows the query's allocations.
   */
  @NotNull
  public CompletableFuture<Void> update(@NotNull Query query) {
    SessionAllocationMetrics metrics = new SessionAllocationMetrics(query.scope.session, query.selection, query.type, false);
    panel = new MethodListPanel(resources, model, Scope.ALLOCATIONS, new Measure[]{metrics.objects, metrics.size}, null,
      query.selection, "allocation-method-list", new ColumnFactory("Allocation method list"), new ActionGroup(),
      new SettingEntry(SettingKeys.ALLOC_METHOD_LIST, "Allocation method list"), "No allocation data", false,
      Observable.just(query.session));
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

/*
 * Shows a list panel for the heap objects selected in a session tab. setSource subscribes to a
 * stream of Selection values and delivers each one on the event dispatch thread to accept. accept
 * turns the selection into an ObjectBitSet, builds a new CalleeListModel for it and swaps that
 * list's component into the single panel that getComponent returns.
 */
package com.alvero.ae.hotspots;

import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.SessionScope;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.ui.async.component.AsyncView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The methods that allocated the selected objects of a session's heap, with their count and size.
 */
public final class MethodListModel implements AsyncView.Model<MethodListModel.Selection> {
  @NotNull private final AppResources resources;
  @NotNull private final JPanel component = new JPanel(new BorderLayout());
  /**
   * The subscription to the current source, kept so the next setSource can end it.
   */
  @Nullable private Disposable subscription;

  /**
   * The session tab and the objects selected in it: an ObjectBitSet or the ids as an int[].
   */
  public static final class Selection {
    @Nullable final SessionStatusPanel tab;
    @Nullable final Object objects;

    public Selection(@Nullable SessionStatusPanel tab, @Nullable Object objects) {
      this.tab = tab;
      this.objects = objects;
    }
  }

  public MethodListModel(@NotNull AppResources resources) {
    this.resources = resources;
  }

  public void setSource(@NotNull Observable<Selection> source) {
    // The previous subscription is disposed first, so only the latest source updates the panel;
    // with two sources live, their selections would overwrite each other.
    Disposables.dispose(subscription);
    subscription = source.observeOn(Schedulers.edt()).subscribe(this::accept);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return component;
  }

  @Override
  public void accept(@NotNull Selection selection) {
    // An incomplete selection changes nothing, and the panel keeps showing its previous list.
    if (selection.tab == null || selection.objects == null) {
      return;
    }
    AppModel model = selection.tab.getConfig();
    ProfilingSession session = model.getSession();
    ObjectBitSet objects;
    // Ids that arrive as an int[] are marked in a new object set from the tab's heap snapshot; any
    // other non-null value must be an ObjectBitSet, or the cast throws ClassCastException.
    if (selection.objects instanceof int[] ids) {
      objects = model.getHeapSnapshot().newObjectSet();
      objects.markAll(ids);
    } else {
      objects = (ObjectBitSet) selection.objects;
    }
    // Each selection gets its own CalleeListModel, queried with the session, a SessionScope of
    // that session and the objects.
    CalleeListModel list = CalleeListModel.create(resources, model);
    list.update(new CalleeListModel.Query(session, new SessionScope(session), objects, null));
    // After removeAll and add, revalidate lays out the new child and repaint clears the old one;
    // without them the panel can keep showing the previous list.
    component.removeAll();
    component.add(list.getComponent(), BorderLayout.CENTER);
    component.revalidate();
    component.repaint();
  }
}

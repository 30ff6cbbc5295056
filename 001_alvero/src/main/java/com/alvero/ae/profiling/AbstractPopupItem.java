/*
 * Base for toolbar items that carry a lazily built popup panel and run agent work against the
 * panel's profiler session. Subclasses supply createPopup, and getComponent hands out the shared
 * popup after repopulating it. runAction and runInTransaction wrap work in an AgentTaskRunner and
 * afterwards make sure the profiler control is running and the session is refreshed.
 * runWithProgress runs a task with no such follow-up.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.session.ProfilerSession;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.IconRegistry;
import com.alvero.ui.action.ActionHost;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ui.context.ComponentContext;

import java.awt.Dimension;

import javax.swing.JComponent;

abstract class AbstractPopupItem<PopupComponentType extends ControlPanel>
    extends ActionItem implements ActionHost {
  @NotNull protected final ConnectPanel connectPanel;
  @NotNull protected final ProfilerSession session;

  @Nullable private PopupComponentType popup;

  public AbstractPopupItem(@NotNull ConnectPanel connectPanel) {
    super();
    this.connectPanel = connectPanel;
    this.session = connectPanel.getSession();
    setPreferredSize(new Dimension(40, 40));
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // Items stay disabled while the session is idle; subclasses call this before their own
    // updates.
    setEnabled(!session.isIdle());
  }

  @NotNull
  protected final IconRegistry getIcons() {
    return connectPanel.getMainFrame().getIcons();
  }

  @NotNull
  public abstract PopupComponentType createPopup();

  @NotNull
  @Override
  public final Alignment getAlignment() {
    return Alignment.LEFT;
  }

  @NotNull
  public final PopupComponentType getPopup() {
    // Created once on first request and reused, so state kept in the popup's controls survives
    // between showings.
    if (popup == null) {
      popup = createPopup();
    }

    return popup;
  }

  @NotNull
  public final PopupComponentType getPopupComponent() {
    PopupComponentType component = getPopup();
    // Every request repopulates the popup from current state and calls updateUI on each component
    // in its tree, so a reused popup reflects the latest session and look.
    component.populate();
    ClipboardUtil.forEachComponent(component, JComponent::updateUI);
    return component;
  }

  @Nullable
  protected final <ReturnType> ReturnType runInTransaction(
      @NotNull AgentTask<ReturnType> runnable) {
    return new AgentTaskRunner(session).execute((progress, runner) -> {
      ReturnType result = runnable.run(progress, runner);
      progress.finish();

      // After the task, a stopped profiler control is started and the session refreshed so the UI
      // shows the effect of the change; the task's result is passed back unchanged.
      ProfilerControl control = connectPanel.getProfilerControl();
      if (!control.isRunning()) {
        control.start();
      }

      session.refresh();
      progress.finish();
      return result;
    });
  }

  @Nullable
  protected final <ReturnType> ReturnType runWithProgress(@NotNull AgentTask<ReturnType> task) {
    return new AgentTaskRunner(session).execute(task);
  }

  protected final void runAction(@NotNull Runnable runnable) {
    runInTransaction((progress, runner) -> {
      runnable.run();
      return null;
    });
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return getPopupComponent();
  }
}

/*
 * Header panel showing a bold title, an optional control and a status label, in that order. The
 * status stream is subscribed only while the panel is displayable: addNotify subscribes,
 * removeNotify disposes, and setStatus subscribes at once if the panel is already displayable.
 * Updates are delivered on the event thread.
 */
package com.alvero.ui.page;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The header of a profiling view: its title, a control of its profiling mode and the mode's
 * status, which follows the given stream while the header is shown.
 */
public final class PageEditor extends JPanel {
  @NotNull private final JLabel title = new JLabel();
  @NotNull private final JLabel status = new JLabel();
  @Nullable private JComponent control;
  @Nullable private Observable<String> statusSource;
  @Nullable private Disposable subscription;

  public PageEditor() {
    super(new FlowLayout(FlowLayout.LEFT, 8, 4));
    title.setFont(title.getFont().deriveFont(Font.BOLD));
    add(title);
    add(status);
  }

  public void setTitle(@NotNull String text) {
    title.setText(text);
  }

  public void setControl(@NotNull JComponent control) {
    if (this.control != null) {
      remove(this.control);
    }
    this.control = control;
    // Index 1 puts the control after the title and before the status label, and a new control
    // replaces the old one there.
    add(control, 1);
  }

  public void setStatus(@NotNull Observable<String> status) {
    statusSource = status;
    // If the panel is not yet displayable, addNotify subscribes later.
    if (isDisplayable()) {
      subscribe();
    }
  }

  @Override
  public void addNotify() {
    super.addNotify();
    subscribe();
  }

  @Override
  public void removeNotify() {
    Disposables.dispose(subscription);
    subscription = null;
    super.removeNotify();
  }

  private void subscribe() {
    // Disposing the previous subscription first leaves one stream feeding the label, even after
    // setStatus is called twice.
    Disposables.dispose(subscription);
    subscription = statusSource == null ? null
        : statusSource.observeOn(Schedulers.edt()).subscribe(text -> status.setText("Status: " + text));
  }
}

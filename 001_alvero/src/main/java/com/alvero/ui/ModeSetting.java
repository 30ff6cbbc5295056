package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.protocol.generated.ProfilingModeTableProto;
import com.alvero.rx.Schedulers;

import io.reactivex.rxjava3.core.Observable;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * One profiling mode of a model's sessions: its value in each session, and a check box that shows
 * whether the mode is on in the current one. The live toolbar starts and stops the mode.
 */
public final class ModeSetting<M> {
  @NotNull private final AppModel model;
  @NotNull private final Function<ProfilingModeTableProto, M> getter;
  @NotNull private final Predicate<M> enabled;
  @NotNull private final JCheckBox control = new JCheckBox("Enabled");

  private ModeSetting(@NotNull AppModel model, @NotNull Function<ProfilingModeTableProto, M> getter, @NotNull Predicate<M> enabled) {
    this.model = model;
    this.getter = getter;
    this.enabled = enabled;
    control.setEnabled(false);
  }

  @NotNull
  public static <M> ModeSetting<M> create(@NotNull AppModel model, @NotNull Function<ProfilingModeTableProto, M> getter,
                                          @NotNull Predicate<M> enabled) {
    return new ModeSetting<>(model, getter, enabled);
  }

  @NotNull
  public JComponent getControl() {
    return control;
  }

  /**
   * The mode of each of the model's sessions; the check box follows it.
   */
  @NotNull
  public Observable<M> observeMode() {
    return model.observeSessions()
        .map(session -> getter.apply(session.getModeTable().getModes()))
        .observeOn(Schedulers.edt())
        .doOnNext(mode -> control.setSelected(enabled.test(mode)));
  }
}

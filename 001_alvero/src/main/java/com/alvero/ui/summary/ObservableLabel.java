/*
 * A label whose text is recomputed from each emitted profiling session by the given function, on
 * the Schedulers.edt() scheduler. Until the first emission it shows
 * CountFormat.orNotAvailable(null).
 */
package com.alvero.ui.summary;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Schedulers;
import com.alvero.ui.format.CountFormat;

import io.reactivex.rxjava3.core.Observable;

import java.util.function.Function;

import javax.swing.JLabel;

public final class ObservableLabel extends JLabel {
  public ObservableLabel(
      @NotNull Observable<ProfilingSession> sessionObservable,
      @NotNull Function<ProfilingSession, String> valueGetter) {
    super(CountFormat.orNotAvailable(null));
    sessionObservable
        .observeOn(Schedulers.edt())
        .subscribe(session -> setText(valueGetter.apply(session)));
  }
}

/*
 * The ValueRow form of ObservableLabel: each emitted session goes through the function on the
 * Schedulers.edt() scheduler, and the result becomes the row's value. The row starts with
 * CountFormat.orNotAvailable(null). The class is not final, so callers can override methods such
 * as isWrapEnabled.
 */
package com.alvero.ui.summary;

import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Schedulers;
import com.alvero.ui.ValueRow;
import com.alvero.ui.format.CountFormat;

import io.reactivex.rxjava3.core.Observable;

import java.util.function.Function;

public class ObservableValueRow extends ValueRow {
  public ObservableValueRow(
      @NotNull String title,
      @NotNull Observable<ProfilingSession> sessionObservable,
      @NotNull Function<ProfilingSession, String> valueGetter) {
    super(title);
    setValue(CountFormat.orNotAvailable(null));
    sessionObservable
        .observeOn(Schedulers.edt())
        .subscribe(session -> setValue(valueGetter.apply(session)));
  }
}

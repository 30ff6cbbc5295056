/*
 * Shows the newest value of one named counter as label text and updates it for each profiling
 * session the observable emits. Each emission reaches refresh on the Schedulers.edt() scheduler.
 * refresh finds the counter's latest record, passes it with the counter's definition to the
 * ValueGetter, and formats the returned double with the given ValueFormat. The subscription starts
 * in the constructor, is disposed in removeNotify, and is made again in addNotify only if it was
 * disposed.
 */
package com.alvero.ui.summary;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.CounterTimeline;
import com.alvero.method.ProfilingSession;
import com.alvero.protocol.generated.CounterDefinitionRecordProto;
import com.alvero.protocol.generated.CounterRecordProto;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.view.format.ValueFormat;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.swing.JLabel;

public final class CounterValueLabel extends JLabel {

  /**
   * Picks the number to show from a counter's definition and its latest record, for example a used
   * size from the record or a max size from the definition.
   */
  public interface ValueGetter {
    double getValue(
        @NotNull CounterDefinitionRecordProto definitionRecord,
        @NotNull CounterRecordProto counterRecord
    );
  }

  @NotNull
  private final String counterName;

  @NotNull
  private final ValueGetter valueGetter;

  @NotNull
  private final ValueFormat formatter;

  @NotNull
  private final Observable<ProfilingSession> sessionObservable;

  @NotNull
  private Disposable subscription;

  /**
   * Position of counterName in the session's counter definitions, where -1 means not found yet.
   * Once found, the index is cached and not looked up again.
   */
  private int counterIndex = -1;

  public CounterValueLabel(
      @NotNull Observable<ProfilingSession> sessionObservable,
      @NotNull String counterName,
      @NotNull ValueGetter valueGetter,
      @NotNull ValueFormat formatter) {
    super(CountFormat.orNotAvailable(null));
    this.counterName = counterName;
    this.valueGetter = valueGetter;
    this.formatter = formatter;

    this.sessionObservable = sessionObservable;
    this.subscription = sessionObservable
        .observeOn(Schedulers.edt())
        .subscribe(this::refresh);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The constructor has already subscribed, so a new subscription is made only after
    // removeNotify has disposed the old one. Subscribing without this check would add a second
    // subscription and refresh twice per session.
    if (subscription.isDisposed()) {
      subscription = sessionObservable.observeOn(Schedulers.edt()).subscribe(this::refresh);
    }
  }

  @Override
  public void removeNotify() {
    // Stops listening when the label leaves the component tree, so refresh no longer runs for a
    // label that is gone; addNotify listens again when it is added back.
    Disposables.dispose(subscription);
    super.removeNotify();
  }

  @Nullable
  private CounterRecordProto findCounterRecord(@NotNull ProfilingSession session) {
    if (counterIndex < 0) {
      counterIndex = session.getCounterDefinitions().indexOf(counterName);
      if (counterIndex < 0) {
        return null;
      }
    }
    CounterTimeline counterTimeline = session.getCounterTimeline(counterIndex);
    int length = counterTimeline.size();
    // The latest record is the last entry in the timeline. An empty timeline returns null, and so
    // does a name missing from the definitions; in that case the index stays -1 and the lookup
    // runs again on the next refresh.
    return length > 0 ? counterTimeline.get(length - 1) : null;
  }

  private void refresh(@NotNull ProfilingSession session) {
    CounterRecordProto counterRecord = findCounterRecord(session);
    if (counterRecord != null) {
      CounterDefinitionRecordProto definitionRecord = session.getCounterDefinitions().getDefinition(counterIndex);
      setText(formatter.format(valueGetter.getValue(definitionRecord, counterRecord)));
    } else {
      // With no record available, the text falls back to what CountFormat.formatLong gives for -1.
      setText(CountFormat.formatLong(-1L));
    }
  }
}

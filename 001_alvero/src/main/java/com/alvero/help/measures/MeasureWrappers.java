/*
 * Holds measures that wrap another measure. DelegatingMeasure forwards each Measure method it
 * overrides to the wrapped delegate: values for a frame, a session, a node and a node in a
 * session, plus name, description, unit divisor, format, time basis and kind. A subclass therefore
 * overrides only what it shows differently.
 */
package com.alvero.help.measures;

import com.alvero.annotations.NotNull;
import com.alvero.help.ValueFormat;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;

/**
 * Measures that stand for another one.
 */
public final class MeasureWrappers {
  private MeasureWrappers() {
  }

  /**
   * Gives the values of the delegate; a subclass changes what it shows of them.
   */
  public abstract static class DelegatingMeasure extends Measure {
    @NotNull public final Measure delegate;

    protected DelegatingMeasure(@NotNull Measure delegate) {
      this.delegate = delegate;
    }

    /**
     * Values for every scope pass straight through, so a wrapper counts exactly what its delegate
     * counts.
     */
    @Override
    public long getValue(int frame) {
      return delegate.getValue(frame);
    }

    @Override
    public long getValueForSession(@NotNull ProfilingSession session, int frame) {
      return delegate.getValueForSession(session, frame);
    }

    @Override
    public long getValueForNode(@NotNull FinalizerInfo thread, int frame) {
      return delegate.getValueForNode(thread, frame);
    }

    @Override
    public long getValueForNodeInSession(@NotNull ProfilingSession session, @NotNull FinalizerInfo thread, int frame) {
      return delegate.getValueForNodeInSession(session, thread, frame);
    }

    @NotNull
    @Override
    public String getName() {
      return delegate.getName();
    }

    @NotNull
    @Override
    public String getDescription() {
      return delegate.getDescription();
    }

    @Override
    public long getUnitDivisor() {
      return delegate.getUnitDivisor();
    }

    @NotNull
    @Override
    public ValueFormat getValueFormat() {
      return delegate.getValueFormat();
    }

    @Override
    public boolean isTimeBased() {
      return delegate.isTimeBased();
    }

    @NotNull
    @Override
    public Kind getKind() {
      return delegate.getKind();
    }
  }
}

package com.alvero.method;

import com.alvero.annotations.NotNull;

/**
 * The own part of a measure of a given session: a frame's value less the values of the method
 * calls below it. It has values only for a session it is given.
 */
public final class SessionWeightCalculator extends Measure {
  @NotNull
  private final Measure measure;
  @NotNull
  private final String name;
  @NotNull
  private final String description;

  public SessionWeightCalculator(@NotNull Measure measure, @NotNull String name, @NotNull String description) {
    this.measure = measure;
    this.name = name;
    this.description = description;
  }

  @Override
  public long getValue(int frame) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getValueForSession(@NotNull ProfilingSession session, int frame) {
    long result = measure.getValueForSession(session, frame);
    FrameTable frames = session.getFrameTable();
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (!session.getCallGraph().isSelfFrame(child)) result -= measure.getValueForSession(session, child);
    }
    return result;
  }

  @Override
  public long getValueForNode(@NotNull FinalizerInfo thread, int frame) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession session, @NotNull FinalizerInfo thread, int frame) {
    long result = measure.getValueForNodeInSession(session, thread, frame);
    FrameTable frames = session.getFrameTable();
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (!session.getCallGraph().isSelfFrame(child)) result -= measure.getValueForNodeInSession(session, thread, child);
    }
    return result;
  }

  @Override
  public long getUnitDivisor() {
    return measure.getUnitDivisor();
  }

  @NotNull
  @Override
  public String getName() {
    return name;
  }

  @NotNull
  @Override
  public String getDescription() {
    return description;
  }
}

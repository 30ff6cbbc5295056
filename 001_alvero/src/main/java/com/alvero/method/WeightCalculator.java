/*
 * Derives an own-weight measure by wrapping another measure. For a frame it takes the wrapped
 * value and subtracts the wrapped value of each child frame that the call graph does not report as
 * a self frame, so self children stay part of the result. The same subtraction is repeated in four
 * methods: for the model's session, for a given session, and for one thread within either the
 * model's session or a given one. The unit divisor and the time basis are passed through from the
 * wrapped measure. The model-based methods read the session from the model given at construction.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.Objects;

/**
 * The own part of a measure: a frame's value less the values of the method calls below it. What a
 * method spends in its own lines stays, as line frames are no calls.
 */
public class WeightCalculator extends Measure {
  /**
   * Null only after the protected constructor; then getValue and getValueForNode fail in
   * Objects.requireNonNull, and only the methods that take a session give values.
   */
  @Nullable private final AppModel model;
  @NotNull public final Measure measure;
  @NotNull private final String name;
  @NotNull private final String description;

  public WeightCalculator(@NotNull AppModel model, @NotNull Measure measure, @NotNull String name,
                          @NotNull String description) {
    this.model = model;
    this.measure = measure;
    this.name = name;
    this.description = description;
  }

  /**
   * Without a model: the calculator has values only for a session it is given.
   */
  protected WeightCalculator(@NotNull Measure measure, @NotNull String name, @NotNull String description) {
    this.model = null;
    this.measure = measure;
    this.name = name;
    this.description = description;
  }

  public long weightOf(int frame) {
    return getValue(frame);
  }

  @Override
  public long getValue(int frame) {
    long result = measure.getValue(frame);
    CallGraph graph = Objects.requireNonNull(model).getSession().getCallGraph();
    FrameTable frames = graph.getFrameTable();
    // Example: a frame valued 100 with two call children valued 30 and 20 and one self child
    // valued 10 gives 100 - 30 - 20 = 50, because the self child is not subtracted.
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (!graph.isSelfFrame(child)) {
        result -= measure.getValue(child);
      }
    }
    return result;
  }

  @Override
  public long getValueForSession(@NotNull ProfilingSession session, int frame) {
    long result = measure.getValueForSession(session, frame);
    FrameTable frames = session.getFrameTable();
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (!session.getCallGraph().isSelfFrame(child)) {
        result -= measure.getValueForSession(session, child);
      }
    }
    return result;
  }

  @Override
  public long getValueForNode(@NotNull FinalizerInfo thread, int frame) {
    return getValueForNodeInSession(Objects.requireNonNull(model).getSession(), thread, frame);
  }

  @Override
  public long getValueForNodeInSession(@NotNull ProfilingSession session, @NotNull FinalizerInfo thread, int frame) {
    long result = measure.getValueForNodeInSession(session, thread, frame);
    FrameTable frames = session.getFrameTable();
    for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
      if (!session.getCallGraph().isSelfFrame(child)) {
        result -= measure.getValueForNodeInSession(session, thread, child);
      }
    }
    return result;
  }

  @Override
  public long getUnitDivisor() {
    return measure.getUnitDivisor();
  }

  @Override
  public boolean isTimeBased() {
    return measure.isTimeBased();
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

  @NotNull
  @Override
  public Kind getKind() {
    return Kind.OWN_WEIGHT;
  }
}

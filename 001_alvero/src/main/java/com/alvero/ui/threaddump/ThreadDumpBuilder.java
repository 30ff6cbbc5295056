package com.alvero.ui.threaddump;

import com.alvero.ae.threaddump.ThreadDumpElement;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects the rows of a thread dump table and builds the stacks under them from the session's
 * frames.
 */
public final class ThreadDumpBuilder {
  @NotNull private final ProfilingSession session;
  @NotNull private Predicate<MethodInfo> filter = method -> true;
  @NotNull private final ArrayList<ThreadDumpElement> rows = new ArrayList<>();

  private ThreadDumpBuilder(@NotNull ProfilingSession session) {
    this.session = session;
  }

  @NotNull
  public static ThreadDumpBuilder forSession(@NotNull ProfilingSession session) {
    return new ThreadDumpBuilder(session);
  }

  /**
   * Stacks show only the frames whose methods the filter accepts.
   */
  @NotNull
  public ThreadDumpBuilder withFilter(@NotNull Predicate<MethodInfo> filter) {
    this.filter = filter;
    return this;
  }

  /**
   * The lines of the thread's stack that ends in frame, innermost first; note, when given, is the
   * first line.
   */
  @NotNull
  public List<ThreadDumpElement> buildStack(@NotNull FinalizerInfo thread, int frame, @Nullable String note) {
    ArrayList<ThreadDumpElement> lines = new ArrayList<>();
    if (note != null) {
      lines.add(new TextLine(note));
    }
    // A frame holds the line its caller called it from; a line frame holds the line of its parent.
    int line = 0;
    for (int f = frame; f > 0; f = session.getFrameTable().parentOf(f)) {
      MethodInfo method = session.findFrameInfo(f);
      if (method == null) {
        break;
      }
      if (!method.own && filter.test(method)) {
        lines.add(new FrameLine(method, line));
      }
      line = session.getLineNumber(f);
    }
    return lines;
  }

  @NotNull
  public <R extends ThreadDumpElement> R addRow(@NotNull R row) {
    rows.add(row);
    return row;
  }

  @NotNull
  public List<ThreadDumpElement> build() {
    return new ArrayList<>(rows);
  }

  /**
   * A frame of a stack: "at Class.method(Source:line)".
   */
  public static final class FrameLine extends ThreadDumpElement {
    @NotNull public final MethodInfo method;
    public final int line;

    FrameLine(@NotNull MethodInfo method, int line) {
      this.method = method;
      this.line = line;
    }

    @Override
    @NotNull
    public String getText() {
      String location;
      if (method.isNative()) {
        location = "Native Method";
      } else {
        String source = method.getSourceName();
        String lineText = line > 0 ? (source == null ? MethodInfo.LINE_LABEL : "") + ":" + line : "";
        location = (source == null ? "" : source) + lineText;
      }
      return "at " + method.getDeclaringClass().getClassName() + "." + method.getName() + "(" + location + ")";
    }
  }

  private static final class TextLine extends ThreadDumpElement {
    @NotNull private final String text;

    TextLine(@NotNull String text) {
      this.text = text;
    }

    @Override
    @NotNull
    public String getText() {
      return text;
    }
  }
}
